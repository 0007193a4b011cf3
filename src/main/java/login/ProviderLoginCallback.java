/*
 * Final step of login: with an available provider, it installs the caller's listener in
 * LoginManager and opens the provider's login with the activity, config, privacy settings and item
 * callback saved by ConfigLoginCallback.
 */
package login;

import android.app.Activity;

import cn.m4399.operate.PayPresenter;
import result.Result;

class ProviderLoginCallback implements LoginManager2.ProviderListener {
    final ConfigLoginCallback configLoginCallback;
    final Result result;

    ProviderLoginCallback(ConfigLoginCallback configLoginCallback, Result result) {
        this.configLoginCallback = configLoginCallback;
        this.result = result;
    }

    @Override
    public void onResolved(long stat, String msg, PayPresenter provider) {
        if (stat == 0L && provider != null) {
            // Installed only at this point, so finishLogin and getListenerOrDefault find the
            // listener while the login page is open.
            configLoginCallback.manager.listener = configLoginCallback.listener;
            Activity activity = configLoginCallback.activity;
            provider.startPay(activity, (ClientConfig) result.getData(),
                    configLoginCallback.privacyConfig, configLoginCallback.listener,
                    configLoginCallback.itemsCallback);
        } else {
            // Failure goes straight to the listener, not through finishLogin. Neither the
            // manager's listener nor the cached config is touched, and no other provider is tried.
            configLoginCallback.listener.onEvent(stat, msg, null);
        }
    }
}
