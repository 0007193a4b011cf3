package cn.m4399.operate;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

/**
 * Authorizes a page that acts for the logged-in account (e.g. binding a phone): code 0 with the
 * uid while a valid user is logged in, code 1 otherwise.
 */
public final class Authorizer {
    public static void authorize(AuthCallback callback) {
        UserModel user = DeviceManager.getInstance().getUser();
        // The uid is sent even with code 1, so callers should test the code first.
        callback.onResult(user.isValid() ? 0 : 1, user.uid);
    }
}
