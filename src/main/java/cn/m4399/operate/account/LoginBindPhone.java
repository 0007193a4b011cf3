/*
 * Decides from a login response whether a phone-binding web page should follow login, and runs
 * that page. parseConnects reads the "connects" block into static fields, and OauthModel.isSuccess
 * calls it on each login response, so it runs before launchBindPhone reads those fields.
 * launchBindPhone authorizes, stores the caller's callback and opens BindPhoneFragment inside
 * OperateActivity. The fragment collects a code from the page's JavaScript bridge and turns it
 * into the stored callback's result when it is destroyed.
 */
package cn.m4399.operate.account;

import result.Result;
import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.Authorizer;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {

    /**
     * Process-wide state written only by parseConnects; a disabled parse leaves skipEnabled,
     * phoneTitle and redirectUrl holding whatever an earlier response set.
     */
    private static boolean phoneBindEnabled;
    private static boolean skipEnabled;
    private static String phoneTitle;
    private static String redirectUrl;
    /**
     * Only one callback is held, so a second launch before the first page is destroyed replaces
     * it.
     */
    private static ResultCallback5<Void> bindCallback;

    public static void parseConnects(JSONObject json) {
        JSONObject connects = json.optJSONObject("connects");
        if (connects == null) {
            phoneBindEnabled = false;
            return;
        }

        JSONObject event = connects.optJSONObject("event");
        if (event == null || !event.optString("type").equals("redirect")) {
            phoneBindEnabled = false;
            return;
        }

        JSONObject action = event.optJSONObject("url");
        // A redirect whose target is not "phone" turns binding off as well.
        if (action == null || !action.optString("type").equals("phone")) {
            phoneBindEnabled = false;
            return;
        }

        // Skipping is allowed whenever a btn_skip object is present, whatever it contains.
        skipEnabled = event.optJSONObject("btn_skip") != null;
        phoneTitle = event.optString("title");
        phoneBindEnabled = true;

        String[] sets = action.optString("value").split("#");
        if (sets.length > 1) {
            redirectUrl = sets[0] + "?isHideTop=1" + "#" + sets[1];
        }
    }

    public static void launchBindPhone(final Activity activity, ResultCallback5<Void> callback) {
        // A dead activity returns without calling the callback at all.
        if (!SystemChecks.isAlive(activity)) return;
        // With binding off or no URL, the callback gets Result.DEFAULT at once and no page opens.
        if (!phoneBindEnabled || TextUtils.isEmpty(redirectUrl)) {
            callback.onResult(Result.DEFAULT);
            return;
        }

        // Stored before authorizing so BindPhoneFragment.onDestroy can report to it.
        bindCallback = callback;
        Authorizer.authorize(new AuthCallback() {
            @Override
            public void onResult(int code, String message) {
                // Only a zero auth code opens the page; any other code reports failure to the
                // callback.
                if (code == 0) {
                    app.ui.HtmlFragment.newBuilder().fragment(BindPhoneFragment.class).title(phoneTitle)
                            .url(redirectUrl).mode(0).start(activity, OperateActivity.class);
                } else {
                    callback.onResult(new Result<>(1, false, message));
                }
            }
        });
    }

    /**
     * Translucent web page for binding a phone, which observes user changes in DeviceManager and
     * exposes itself to the page as "bindPhoneCallback"; resultCode starts at 0 until the page
     * reports.
     */
    public static class BindPhoneFragment extends app.operate.ui.TranslucentBaseFragment implements Observer {

        private int resultCode;
        private String resultMessage;

        @Override
        protected void initView() {
            super.initView();
            if (!SystemChecks.isAlive(getActivity())) return;

            // The dialog can be cancelled only when the response allowed skipping.
            setCancelable(skipEnabled);

            // Registered here and removed in onDestroy, so each page instance observes for exactly
            // its own lifetime.
            DeviceManager.getInstance().addUserObserver(this);
            webView.addJavascriptInterface(this, "bindPhoneCallback");

            new app.ui.NavigationBar(findView(ResUtils.getId("m4399_navigation_bar")))
                    .addTool(ResUtils.getLayout("m4399_ope_extension_nav_tools_single_text"), view -> closeFragment());
            // With skipping allowed, the right item shows the skip text and the return button is
            // hidden; without it, the right item itself is hidden.
            int backId;
            if (skipEnabled) {
                TextView skipView = (TextView) findView(ResUtils.getId("m4399_operate_nav_right"));
                skipView.setText(ResUtils.getString(ResUtils.getStringId("m4399_ope_account_bind_skip")));
                skipView.setTextSize(14);
                skipView.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_bind_skip")));
                backId = ResUtils.getId("m4399_nav_return");
            } else {
                backId = ResUtils.getId("m4399_operate_nav_right");
            }
            setViewVisible(backId, false);
        }

        @Override
        public void update(Observable observable, Object o) {
            // Any UserModel notification closes the page; other notifications are ignored.
            if (!(o instanceof UserModel)) return;

            closeFragment();
        }

        @Override
        public boolean onBackPressed() {
            // 非跳过才拦截back操作
            return !skipEnabled;
        }

        /**
         * Records the page's code without closing; code 1 also hides the right navigation item.
         */
        @JavascriptInterface
        @Keep
        public void result(int code, String message) {
            this.resultCode = code;
            this.resultMessage = message;
            if (code == 1) {
                setViewVisible(ResUtils.getId("m4399_operate_nav_right"), false);
            }
        }

        /**
         * Records the final code and closes; onDestroy decides what the callback receives.
         */
        @JavascriptInterface
        @Keep
        public void onResult(int code, String message) {
            this.resultCode = code;
            this.resultMessage = message;
            closeFragment();
        }

        protected void onNavClose() {
            closeFragment();
        }

        @Override
        public void onDestroy() {
            // Codes 1 and 2 count as success, and so does any outcome when skipping was allowed.
            // For example, code 0 with skipping off clears the agreed flag and reports failure
            // code 1 with the page's message.
            if (resultCode == 2 || resultCode == 1 || skipEnabled) {
                bindCallback.onResult(new Result<>(0, true, resultMessage));
            } else {
                AccountFlows.setAgreed(false);
                bindCallback.onResult(new Result<>(1, false, resultMessage));
            }
            DeviceManager.getInstance().removeUserObserver(this);
            super.onDestroy();
        }
    }
}
