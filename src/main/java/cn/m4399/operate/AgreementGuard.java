/*
 * Decides on the UI thread whether an agreement step runs before the caller continues. When the
 * device's init state has a privacy section with its enabled flag set, control passes to
 * LoginGuard.runIfEnabled with the caller's callback; otherwise the callback receives
 * Result.SUCCESS at once. One shared instance comes from the nested Holder class.
 */
package cn.m4399.operate;

import result.Result;
import android.app.Activity;

import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class AgreementGuard {
    private static final AtomicBoolean checking = new AtomicBoolean(false);
    private static final AtomicBoolean pending = new AtomicBoolean(false);

    public static AgreementGuard getInstance() {
        return Holder.INSTANCE;
    }

    private boolean isPrivacyAgreed() {
        AppConfig2 appConfig = DeviceManager.getInstance().getInitState();
        // A missing init state or privacy section counts as false, so the agreement step is
        // skipped and the callback succeeds directly.
        if (null == appConfig || null == appConfig.privacy) {
            return false;
        }
        return appConfig.privacy.enabled;
    }

    public void checkAgreement(final Activity activity, final ResultCallback5<Void> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPrivacyAgreed()) {
                    LoginGuard.runIfEnabled(activity, callback);
                } else {
                    callback.onResult(Result.SUCCESS);
                }
            }
        });
    }

    static class Holder {
        private static final AgreementGuard INSTANCE = new AgreementGuard();
    }
}
