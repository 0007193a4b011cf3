/*
 * Stores per-user flags for the floating ball in shared preferences; every key ends with the
 * current user's uid, so each account keeps its own state.
 */
package floatball;

import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;

public class FloatBallPrefs {

    private String firstCreateKey() {
        return "key_first_create_ball_" + getHost().getUser().uid;
    }

    private String clickedKey() {
        return "key_has_clicked_ball_" + getHost().getUser().uid;
    }

    private String promptKey(String titleColor) {
        return "key_has_prompt_notice_" + getHost().getUser().uid + "_" + titleColor;
    }

    private String newMsgKey() {
        return "key_has_click_new_msg_" + getHost().getUser().uid;
    }

    private DeviceManager getHost() {
        return DeviceManager.getInstance();
    }

    /**
     * Compares the content with the last string saved by saveNewMsg; when nothing is saved, the
     * stored value is null and the result is false.
     */
    public boolean isLatestMsg(String content) {
        return content.equals(SharedPrefs.getString(newMsgKey(), null));
    }

    /**
     * Returns false on the first call for a given user and colour and records the prompt, so later
     * calls return true.
     */
    boolean checkPromptOnce(String titleColor) {
        boolean has = SharedPrefs.getBoolean(promptKey(titleColor), false);
        if (!has) {
            SharedPrefs.saveBoolean(promptKey(titleColor), true);
        }
        return has;
    }

    /**
     * Returns true only on the first call per user, then stores false so later calls read false.
     */
    boolean checkFirstCreate() {
        boolean shouldPrompt = SharedPrefs.getBoolean(firstCreateKey(), true);
        if (shouldPrompt) {
            SharedPrefs.saveBoolean(firstCreateKey(), false);
        }
        return shouldPrompt;
    }

    void saveNewMsg(String content) {
        SharedPrefs.saveString(newMsgKey(), content);
    }

    boolean isNotClicked() {
        return !SharedPrefs.getBoolean(clickedKey(), false);
    }

    void markClicked() {
        SharedPrefs.saveBoolean(clickedKey(), true);
    }
}
