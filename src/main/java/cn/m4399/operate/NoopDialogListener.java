/*
 * Provides empty onFinish and onFailure implementations, so subclasses override only the callbacks
 * they need.
 */
package cn.m4399.operate;

public abstract class NoopDialogListener implements SessionManager.LoginListener {
    @Override
    public void onFinish(boolean isLoggedOn) {
    }

    @Override
    public void onFailure(boolean isUserCanceled, InitCallback callback) {
    }
}
