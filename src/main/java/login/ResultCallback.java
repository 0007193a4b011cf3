/*
 * Receives a provider's pre-login outcome. Success passes straight to the caller, and failure goes
 * back to ProviderCallback to try the next provider.
 */
package login;

import cn.m4399.operate.LoginCallback;

class ResultCallback implements LoginCallback {
    final ProviderCallback providerCallback;

    ResultCallback(ProviderCallback providerCallback) {
        this.providerCallback = providerCallback;
    }

    @Override
    public void onComplete(long stat, String msg) {
        // On success the caller's callback receives the status and message as they are; any other
        // status may move on to the next provider.
        if (stat == 0L) {
            providerCallback.callback.onComplete(stat, msg);
        } else {
            providerCallback.retryOrFinish(stat, msg);
        }
    }
}
