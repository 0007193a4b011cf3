/*
 * Carries the arguments of one login call across the asynchronous config fetch. Once the config is
 * in, it asks LoginManager2 to resolve a provider and passes everything on to
 * ProviderLoginCallback.
 */
package login;

import android.app.Activity;

import cn.m4399.operate.EventCallback2;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.PrivacyPolicyConfig;
import cn.m4399.operate.ResultCallback5;
import result.Result;

class ConfigLoginCallback implements ResultCallback5<ClientConfig> {
    final LoginManager manager;
    final EventCallback2 listener;
    final Activity activity;
    final PrivacyPolicyConfig privacyConfig;
    final ItemsCallback itemsCallback;

    ConfigLoginCallback(LoginManager manager, EventCallback2 listener, Activity activity,
                        PrivacyPolicyConfig privacyConfig, ItemsCallback itemsCallback) {
        this.manager = manager;
        this.listener = listener;
        this.activity = activity;
        this.privacyConfig = privacyConfig;
        this.itemsCallback = itemsCallback;
    }

    /**
     * On failure this goes through finishLogin, which also clears the manager's listener and
     * refreshes the config unless the code is 80200 or 80201.
     */
    @Override
    public void onResult(Result<ClientConfig> result) {
        if (result.isSuccess()) {
            manager.providers.initLogin(result.getData(), new ProviderLoginCallback(this, result));
        } else {
            LoginManager.finishLogin(listener, result.getCode(), result.getMessage());
        }
    }
}
