package cn.m4399.operate;

import android.util.Base64;

import cn.m4399.operate.provider.UserModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the logged-in user across restarts: the serialized UserModel in the SDK's preferences.
 */
public class Storage {
    private static final String KEY_USER = "key_saved_user";

    public static void saveUser(UserModel user) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // This uses Java serialization. A UserModel changed so that it can't be read back
            // makes loadUser return an empty user.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(user);
            // Closed before the bytes are taken, so that the stream's buffered block is written
            // into them.
            out.close();
            // NO_WRAP keeps the text on one line, and loadUser decodes it with the same flag.
            SharedPrefs.saveString(KEY_USER, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.verboseObject(e.getMessage());
        }
    }

    /**
     * The saved user, or an empty one when none was saved or it can't be read.
     */
    public static UserModel loadUser() {
        String saved = SharedPrefs.getString(KEY_USER, "");
        if (!saved.isEmpty()) {
            try {
                ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP)));
                return (UserModel) in.readObject();
            } catch (Exception e) {
                Logger.verboseObject(e.getMessage());
            }
        }
        return new UserModel();
    }
}
