/*
 * Drives the provider search for fetchLoginResult. When LoginManager2 resolves an available
 * provider, it starts pre-login with a ResultCallback. On failure it moves the config's index to
 * the next provider and starts again. The caller's callback hears only of success or of the last
 * provider's failure.
 */
package login;

import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PayPresenter;

class ProviderCallback implements LoginManager2.ProviderListener {
    final LoginManager manager;
    final LoginCallback callback;
    final ClientConfig config;

    ProviderCallback(LoginManager manager, LoginCallback callback, ClientConfig config) {
        this.manager = manager;
        this.callback = callback;
        this.config = config;
    }

    /**
     * Retries by advancing the config's index and restarting through startProviderLogin. Only when
     * no provider follows does the caller get this failure's code and message.
     */
    final void retryOrFinish(long stat, String msg) {
        if (config.hasNextIndex()) {
            Logger.verboseObject("/=/=/=/======== WARING: retry more p3rd....");
            config.advanceIndex();
            manager.startProviderLogin(config, callback);
        } else {
            callback.onComplete(stat, msg);
        }
    }

    @Override
    public void onResolved(long stat, String msg, PayPresenter provider) {
        Logger.debugFormat("====== 2.0 Login-%s canSupport? %s, %s",
                provider == null ? "None" : provider.getToken(), stat, msg);
        // Needs both a zero status and a provider; a zero status with no provider also counts as
        // failure.
        if (stat == 0L && provider != null) {
            Logger.verbose("////// %s available", provider.getToken());
            // Provider is available with the current SIM card, let it pre-login
            provider.setAccount(new ResultCallback(this));
        } else {
            // If provider not available, there might be more
            Logger.verbose("////// cannot support service, has next p3rd? %s",
                    config.hasNextIndex());
            retryOrFinish(stat, msg);
        }
    }
}
