/*
 * Shows a web page as a translucent corner panel over the game. Once the view exists, it exposes
 * an account bridge to the page, registers a broadcast receiver that dismisses the panel when a
 * close broadcast arrives, and routes clicks on the parent layout to dismissCorner. The static
 * fullScreen flag is shared by every instance. It decides the immersive status bar, the padding,
 * and whether the slide-from-bottom transition is used in portrait. onDestroy unregisters the
 * receiver that onViewCreated registered.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import app.operate.ui.TranslucentBaseFragment;
import app.ui.HtmlFragment;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;

import org.json.JSONObject;

public class BaseCornerFragment extends TranslucentBaseFragment {
    /**
     * Static, so one setting applies to every instance and subclass at once; it is read in
     * useImmersiveStatusBar, onShown, onCreate and onViewCreated.
     */
    protected static boolean fullScreen;
    /**
     * Kept so onDestroy can unregister it; null when it was never registered or is already
     * unregistered.
     */
    private BroadcastReceiver closeReceiver;

    private void registerCloseReceiver(Activity activity) {
        BroadcastReceiver closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any failure from dismiss is caught and printed, so it never escapes the
                // receiver's onReceive.
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        this.closeReceiver = closeReceiver;
        activity.registerReceiver(closeReceiver, UserCenterHelper.buildCloseFilter());
    }

    /**
     * Starts OperateActivity for a result with requestCode; the built launch names the
     * HtmlFragment subclass to host and passes the entry URL, progress style and title to it.
     */
    protected static void launchCorner(Activity activity, Class<? extends HtmlFragment> fragmentClass, int progressStyle,
                                    int requestCode, String entryUrl, String title) {
        HtmlFragment.newBuilder()
                .fragment(fragmentClass)
                .entryUrl(entryUrl)
                .progressStyle(progressStyle)
                .title(title)
                .start(activity, requestCode, OperateActivity.class);
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayout("m4399_ope_uc_general_html");
    }

    @Override
    protected boolean useImmersiveStatusBar() {
        return fullScreen;
    }

    @Override
    public void onShown() {
        super.onShown();
        // Uses the same condition as onCreate: portrait and not full screen, with an attached
        // activity.
        if (getActivity() != null
                && SessionManager.getInstance().getProvider().isPortrait()
                && !fullScreen) {
            getActivity().overridePendingTransition(ResUtils.getAnim("m4399_ope_dialog_slide_in_bottom"),
                    ResUtils.getAnim("m4399_ope_dialog_slide_out_bottom"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getActivity() != null
                && SessionManager.getInstance().getProvider().isPortrait()
                && !fullScreen) {
            // Fragment 进场的动画
            getActivity().overridePendingTransition(ResUtils.getAnim("m4399_ope_dialog_slide_in_bottom"),
                    ResUtils.getAnim("m4399_ope_dialog_slide_out_bottom"));
        }

        // The transition is set before super.onCreate runs.
        super.onCreate(savedInstanceState);
    }

    protected void dismissCorner() {
        throw null;
    }

    @Override
    public void onDestroy() {
        // Clearing the field after unregistering means a second onDestroy pass will not unregister
        // the same receiver twice.
        if (closeReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pages loaded here reach AccountActionJsInterface under the JavaScript name
        // accountAction.
        webView.addJsInterface(new AccountActionJsInterface(), "accountAction");

        makeWindowTranslucent(getActivity());
        // With no attached activity there is nothing to register on, so closeReceiver stays null.
        if (getActivity() != null) {
            registerCloseReceiver(getActivity());
        }

        RelativeLayout parentView = (RelativeLayout) findViewById(ResUtils.getId("m4399_ope_id_rl_parent"));
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCorner();
            }
        });
        // The padding depends on the shared fullScreen flag.
        UserCenterHelper.applyPadding(getActivity(), parentView, fullScreen);
    }

    @Keep
    public static class AccountActionJsInterface {

        @JavascriptInterface
        public void kickOut(String msg) {
            // msg must be a JSON object string; its toast field, or an empty string if that field
            // is absent, is shown in an error dialog with code 606. Malformed JSON is caught and
            // printed.
            try {
                JSONObject jsonObject = new JSONObject(msg);
                AccountFlows.showErrorDialog(DeviceManager.getInstance().getActivity(), 606,
                        jsonObject.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
