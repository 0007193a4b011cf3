package login;

import cn.m4399.operate.LoginCallback;

class ResultCallback implements LoginCallback {
    final ProviderCallback providerCallback;

    ResultCallback(ProviderCallback providerCallback) {
        this.providerCallback = providerCallback;
    }

    @Override
    public void onComplete(long stat, String msg) {
        ProviderCallback c = providerCallback;
        if (stat == 0L) {
            c.callback.onComplete(stat, msg);
        } else {
            c.retryOrFinish(stat, msg);
        }
    }
}
