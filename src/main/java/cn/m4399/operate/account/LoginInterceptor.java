/*
 * Shows a dialog after login that asks the user to log in again, when the init state's login
 * options enable it. The dialog's title, button text and content come from a label request sent
 * with the device parameters, the user's state and a fixed key. Local strings are used instead
 * when that request fails. The button starts a new login when the network is available. The dialog
 * observes LoginManager and dismisses itself once a valid user arrives, or on any user update when
 * dismissOnAnyLogin is set.
 */
package cn.m4399.operate.account;

import result.Result;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInterceptor {

    private static void fetchPopupLabels(ResultCallback5<InterceptModel> callback) {
        // The device parameter map is extended with the user's state and the label key before
        // posting.
        HashMap params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_login_popup");

        HttpRequestBuilder.post().setUrl("https://m.sdk-api.example/openapiv2/label-index.html")
                .addBodyParams(params).executeAsyncTyped(InterceptModel.class, callback);
    }

    public static void showInterceptDialog(final Activity activity) {
        // The option is checked before any network request, so a disabled flag costs nothing.
        if (!DeviceManager.getInstance().getInitState().loginOptions.showIntercept) return;

        fetchPopupLabels(new ResultCallback5<InterceptModel>() {
            @Override
            public void onResult(Result<InterceptModel> result) {
                // The response can arrive after the activity is gone; isDestroyed exists only from
                // API 17, hence the version guard.
                if (activity.isFinishing()
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                    return;
                }
                // The dialog is shown for failed requests too, using the local fallback strings.
                new InterceptDialog(activity, result).show();
            }
        });
    }

    private static void relogin(final Activity context) {
        // The login result is ignored here; closing the dialog is left to its LoginManager
        // observer.
        AccountFlows.login(context, 10, new ResultCallback5<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {

            }
        });
    }

    private static class InterceptDialog extends ui.MessageDialog implements Observer {
        private InterceptDialog(final Activity activity, Result<InterceptModel> result) {
            super(activity,
                    new app.ui.BaseDialog.DialogBuilder()
                            .title(result.isSuccess()
                                    ? result.getData().title
                                    : ResUtils.getString(ResUtils.getStringId("m4399_ope_account_intercept_dialog_title")))
                            .positiveButton(result.isSuccess()
                                            ? result.getData().buttonName
                                            : ResUtils.getString(ResUtils.getStringId("m4399_ope_account_intercept_dialog_action")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Without a network, only a toast is shown.
                                            if (SystemChecks.isNetworkAvailable()) {
                                                relogin(activity);
                                            } else {
                                                UiHelper.showToast(ResUtils.getStringId("m4399_network_error_no_connection"));
                                            }
                                        }
                                    }),
                    result.isSuccess()
                            ? result.getData().content
                            : ResUtils.getString(ResUtils.getStringId("m4399_ope_account_intercept_dialog_content"))
            );

            // Added here and removed in dismiss, so each dismissal unregisters the dialog before
            // the window is touched.
            LoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            LoginManager.getInstance().deleteObserver(this);
            try {
                // Any Throwable from dismissing the window is swallowed, so dismiss never throws
                // to the observer callback that calls it.
                super.dismiss();
            } catch (Throwable t) {

            }
        }

        @Override
        public void update(Observable loginStateObserver, Object o) {
            if (!(o instanceof UserModel)) return;

            // A valid user always dismisses; an invalid one dismisses only when the init option
            // allows it.
            if (((UserModel) o).isValid() || DeviceManager.getInstance().getInitState().loginOptions.dismissOnAnyLogin) {
                dismiss();
            }
        }
    }

    /**
     * Label response: accepted only when "code" is 200 and "result" is not empty.
     */
    private static class InterceptModel implements JsonResponse {
        String content;
        String title;

        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            return new JsonChecker().addValueCheck(200, "code")
                    .addNotEmptyCheck("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            content = json.optString("content");
            title = json.optString("title");

            JSONArray buttons = json.optJSONArray("buttons");
            if (buttons == null) {
                return;
            }
            // Only the first button is read; a missing array or entry leaves buttonName and
            // buttonFunc null.
            JSONObject button = buttons.optJSONObject(0);
            if (button == null) {
                return;
            }

            buttonName = button.optString("name");
            buttonFunc = button.optString("func");
        }
    }
}
