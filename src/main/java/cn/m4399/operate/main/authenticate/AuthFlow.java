/*
 * Drives one authentication round for the current user. start first returns 53 for a user state
 * that was skipped in this process. Otherwise it shows a loading dialog and posts the device
 * parameters and state to the server, which answers with an AuthConfig. handleConfig then reports
 * a pass or a broken config, or shows the dialog that DialogFactory picks. A 54 from a dialog
 * whose main button is not a close button starts the whole round again.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import app.ui.ProgressDialog;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import java.util.HashSet;

/**
 * Runs the authentication flow for the current user.
 */
public class AuthFlow {
    /**
     * Static, so skips last for the life of the process and are shared by every AuthFlow instance;
     * AuthDialog adds to it when skip is tapped.
     */
    static final HashSet<String> skippedStates = new HashSet<>();

    /**
     * Checks run in order: mapped status 50 reports a pass with no dialog, and only then is a
     * missing main button reported as 57.
     */
    private void handleConfig(final Activity activity, final AuthConfig config, final AuthCallback callback) {
        if (config.status == 50) {
            deliverResult(callback, 50,
                    ResUtils.stringId("m4399_ope_auth_logic_passed"));
            return;
        }

        // invalid config data.
        if (config.mainButton == null) {
            deliverResult(callback, 57,
                    ResUtils.stringId("m4399_ope_auth_logic_miss_config"));
            return;
        }

        // Only code 54 from a non-close main button restarts the round with a new request; every
        // other code, including 54 from an audit dialog, goes straight to the caller.
        DialogFactory.create(activity, config, new AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                Logger.verbose("///===/// Authentication: %d, %s", code, message);
                boolean restart = false;

                switch (code) {
                    case 54:
                        if (!config.mainButton.isClose()) {
                            restart = true;
                        }
                        break;
                    default:
                        break;
                }

                if (restart) {
                    start(activity, callback);
                } else {
                    callback.onResult(code, message);
                }
            }
        }).show();
    }

    private void deliverResult(AuthCallback callback, int resultCode, int messageResId) {
        callback.onResult(resultCode, ResUtils.getString(messageResId));
    }

    /**
     * The skip check uses the state at call time, so a user change makes the flow run again.
     */
    public void start(final Activity activity, final AuthCallback callback) {
        String state = DeviceManager.getInstance().getUser().state;
        if (skippedStates.contains(state)) {
            deliverResult(callback, 53, ResUtils.stringId("m4399_ope_auth_logic_skip"));
            return;
        }

        final ProgressDialog loading = ProgressDialog.show(activity, ResUtils.stringId("m4399_ope_loading"));

        HttpRequestBuilder.post()
                .setUrl("https://m.sdk-api.example/openapiv2/flex-index.html")
                .addBodyParams(DeviceManager.getInstance().getDeviceParams()
                        .add("state", DeviceManager.getInstance().getUser().state))
                .executeAsyncTyped(AuthConfig.class, new ResultCallback5<AuthConfig>() {
                    @Override
                    public void onResult(Result<AuthConfig> result) {
                        // The loading dialog is dismissed before either branch, so it never stays
                        // over the result dialog.
                        loading.dismiss();
                        if (result.isSuccess()) {
                            handleConfig(activity, result.getData(), callback);
                        } else {
                            // Request or validation failures are reported as 57 with the result's
                            // message.
                            callback.onResult(57, result.getMessage());
                        }
                    }
                });
    }
}
