package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import result.Result;

/**
 * Tells whether the logged-in user is a verified adult: one whose real name is checked and whose
 * qualification check passed (validateState 1). Anyone else, a visitor or a user under review
 * included, is watched as a minor.
 */
public class AdultVerifier {
    public static boolean isAdult() {
        UserModel user = DeviceManager.getInstance().getUser();
        // A user is watched as a minor when invalid or unverified, or when validateState is
        // anything but 1, including a review still in progress.
        return user.isValid() && user.idCheckedReal && user.validateState == 1;
    }

    /**
     * Gives the answer for the user as the server last reported it; the callback always gets a
     * non-null value.
     */
    public static void checkAdult(ResultCallback5<Boolean> callback) {
        // No request is made, and the callback runs at once on the caller's thread.
        callback.onResult(new Result<>(Result.SUCCESS, isAdult()));
    }
}
