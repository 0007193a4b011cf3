/*
 * Supplies the JavaScript bridge for the cloud-game coupon web page, along with a small
 * verification dialog. Each JsInterface method answers one page request. Most of them build a JSON
 * string from device, game, game box or SDK state. Others forward page events: kickOut and the
 * dialog's confirm go to the caller's AuthCallbacks, performAction goes to ActionRouter, and
 * refreshUser goes to DeviceManager. sync merges coupon delay counters into CouponDelayManager,
 * keyed per user.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.annotation.Keep;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import app.ui.BaseDialog;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayStatusManager;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.index.ViewUtils;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CloudGameCouponViewProvider {

    /**
     * Dialog shown when the page asks for phone binding. Only the confirm button reports to the
     * listener, while the close icon just dismisses it.
     */
    private static class CouponVerifyDialog extends BaseDialog {
        private final AuthCallback listener;

        public CouponVerifyDialog(Activity activity, AuthCallback listener) {
            super(activity, new BaseDialog.DialogBuilder()
                    .setLayout(ResUtils.layout("m4399_ope_coupon_verify_dialog"))
                    .setCloseable(true)
                    .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304")));
            // Outside touches are ignored, so the user has to choose either close or confirm.
            setCanceledOnTouchOutside(false);
            setOwnerActivity(activity);
            this.listener = listener;
        }

        @Override
        protected void initData() {

        }

        @Override
        protected void initViews() {
            findViewById(ResUtils.id("m4399_ope_id_iv_close"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });

            AlignTextView title = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_coupon_verify_title"));
            AlignTextView tip = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_coupon_verify_content"));
            Button confirm = (Button) findViewById(ResUtils.id("m4399_ope_id_btn_coupon_verify_confirm"));

            title.setContent(ResUtils.text(ResUtils.string("m4399_ope_could_game_coupon_verify_title")),
                    ResUtils.color("m4399_ope_color_333333"),
                    4.5F, 16);
            tip.setContent(ResUtils.text(ResUtils.string("m4399_ope_could_game_coupon_verify_content")),
                    ResUtils.color("m4399_ope_color_666666"),
                    2, 14);

            confirm.setText(ResUtils.string("m4399_ope_could_game_coupon_verify_button"));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm reports code 0 with the dialog's own content text, and then
                    // dismisses. Closing the dialog another way reports nothing.
                    listener.onResult(0,
                            ResUtils.text(ResUtils.string("m4399_ope_could_game_coupon_verify_content")));
                    dismiss();
                }
            });
        }
    }


    /**
     * JavascriptInterface methods are called on a WebView background thread rather than the UI
     * thread, which is why bindPhone posts its dialog to the UI thread.
     */
    @Keep
    private static class JsInterface {

        private final Activity activity;
        private final AuthCallback kickOutListener;
        private final AuthCallback verifyListener;
        /**
         * Returned unchanged by user() so the page can identify the game box session.
         */
        private final String gameBoxToken;

        public JsInterface(Activity activity,
                           String gameBoxToken,
                           AuthCallback kickOutListener,
                           AuthCallback verifyListener) {
            this.activity = activity;
            this.gameBoxToken = gameBoxToken;
            this.kickOutListener = kickOutListener;
            this.verifyListener = verifyListener;
        }

        @JavascriptInterface
        public void bindPhone(String data) {
            // Showing a dialog must happen on the UI thread. The data argument is not read.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new CouponVerifyDialog(activity, verifyListener).show();
                }
            });
        }

        @JavascriptInterface
        public String device() throws JSONException {
            // Describes the device as model, SDK build version, Android API level and network
            // type.
            JSONStringer device = new JSONStringer()
                    .object()
                    .key("model")
                    .value(Build.MODEL)
                    .key("version")
                    .value(BuildInfo.version)
                    .key("api")
                    .value(Build.VERSION.SDK_INT)
                    .key("network")
                    .value(BuildInfo.networkType())
                    .endObject();

            return device.toString();
        }

        @JavascriptInterface
        public String game() throws JSONException {
            // The pay snapshot may be null, and in that case union is sent as an empty string
            // rather than failing.
            PayConfig config = PayStatusManager.getInstance().getSnapshot();
            AppConfig2 appConfig2 = DeviceManager.getInstance().getInitState();

            AppConfig2.GameAttrs attrs = appConfig2.gameAttrs;
            AppConfig2.ClientAttrs clientAttrs = appConfig2.clientAttrs;
            OperateConfig provider = SessionManager.getInstance().getProvider();

            JSONStringer game = new JSONStringer()
                    .object()
                    .key("union")
                    .value(config == null ? "" : config.gameUnion)
                    .key("key")
                    .value(provider.getGameKey())
                    .key("pkgName")
                    .value(AppContext.getContext().getPackageName())
                    .key("clientId")
                    .value(clientAttrs.clientId)
                    .key("boxId")
                    .value(attrs.boxId)
                    .key("forumId")
                    .value(attrs.forumId)
                    .key("circleId")
                    .value(attrs.circleId)
                    .key("orientation")
                    .value(provider.getOrientation())
                    // Team ID
                    .key("team")
                    .value(clientAttrs.team)
                    .endObject();
            return game.toString();
        }

        @JavascriptInterface
        public String gameBox() throws JSONException {
            // Reports whether the game center is installed, the stored udid, and the game box
            // version name and code.
            return new JSONStringer()
                    .object()
                    .key("installed")
                    .value(SystemChecks.isGameCenterInstalled())
                    .key("udid")
                    .value(DeviceManager.getInstance().getStoredUdid())
                    .key("versionName")
                    .value(AppUtils.loadGameBoxVersionName())
                    .key("versionCode")
                    .value(AppUtils.getGameBoxVersionCode())
                    .endObject().toString();
        }

        @JavascriptInterface
        public void kickOut(String json) throws JSONException {
            // optInt and optString fall back to 0 and "" when the page leaves out code or toast.
            JSONObject coupon = new JSONObject(json);
            kickOutListener.onResult(coupon.optInt("code"), coupon.optString("toast"));
        }

        @JavascriptInterface
        public void performAction(String json) throws JSONException {
            JSONObject appCfgJson = new JSONObject(json);
            ActionRouter.ActionInfo action = new ActionRouter.ActionInfo();
            // The page's JSON is parsed into an ActionInfo and launched online from the bridge's
            // activity.
            action.parse(appCfgJson);
            ActionRouter.launchOnline(activity, action);
        }

        @JavascriptInterface
        public void refreshUser(String json) throws JSONException {
            JSONObject userJson = new JSONObject(json);
            UserModel user = new UserModel();
            // The user object is built entirely from the page's JSON and replaces the current user
            // in DeviceManager.
            user.parse(userJson);

            DeviceManager.getInstance().updateUser(user);
        }

        @JavascriptInterface
        public String sdk() throws JSONException {

            // isPortrait is true only for the two portrait constants. Sensor, reverse, unspecified
            // and landscape orientations all report false.
            int orientation = activity.getRequestedOrientation();
            JSONStringer sdk = new JSONStringer()
                    .object()
                    // Screen direction
                    .key("isPortrait")
                    .value(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    .key("forCloud")
                    .value(DeviceManager.getInstance().isDebugMode())
                    .key("source")
                    .value(ResUtils.text(ResUtils.string("m4399_ope_could_game_coupon_general")))
                    .key("device")
                    .value(DeviceManager.getInstance().getDeviceInfo())
                    .key("env")
                    .value(DeviceManager.getInstance().getEncryptedUdid())
                    .key("versionName")
                    .value(AppUtils.getSerialNumber())
                    .key("versionCode")
                    .value(AppUtils.getSdkVersionCode())
                    .key("ua")
                    .value(AppContext.getWebInfo().getUserAgent())
                    .key("screenRecordSupport")
                    .value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ScreenRecorder.isSupported())
                    .key("cid")
                    .value("");
            // Window dimensions are added only on Android M and above. Each dimension is doubled
            // before scaling, so a value of 180 goes into ResUtils.scale as 360. The left value is
            // reported as mainWidth, and the close size is always 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window w = activity.getWindow();
                // screen size
                int width = ResUtils.scale(ViewUtils.getDimension(w, "width") * 2);
                int height = ResUtils.scale(ViewUtils.getDimension(w, "height") * 2);
                int left = ResUtils.scale(ViewUtils.getDimension(w, "left") * 2);
                int viceWidth = ResUtils.scale(ViewUtils.getDimension(w, "viceWidth") * 2);
                sdk
                        .key("width")
                        .value(width)
                        .key("height")
                        .value(height)
                        .key("mainWidth")
                        .value(left)
                        .key("viceWidth")
                        .value(viceWidth)
                        .key("closeWidth")
                        .value(0)
                        .key("closeHeight")
                        .value(0);
            }
            // The object is closed only here, after the optional size keys, so both branches
            // produce one complete JSON object.
            return sdk.endObject().toString();
        }

        @JavascriptInterface
        public String sync(String json) throws JSONException {
            CouponDelayManager couponDelayManager = DeviceManager.getInstance().getCouponDelayManager();
            JSONObject data = new JSONObject(json);

            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Each key is stored under the current uid joined with "-". For example, uid 42
                // and key "a" with value 3 is stored as "42-a" = 3. Any value that is not an int
                // makes getInt throw, which stops the loop after the earlier keys have already
                // been saved.
                couponDelayManager.getRecords().put(DeviceManager.getInstance().getUser().uid
                        + "-" + key, data.getInt(key));
                // Saving happens after every single put, so keys that were processed before a
                // failure still persist.
                couponDelayManager.save();
            }

            // The returned string removes the current uid prefix, so "42-a" comes back as "a".
            // Records belonging to other uids keep their prefix.
            return couponDelayManager.getRecords().toString()
                    .replaceAll(DeviceManager.getInstance().getUser().uid + "-", "");
        }

        @JavascriptInterface
        public String user() throws JSONException {
            // Returns the game box token given at construction, with accountType set to the
            // literal shown.
            return new JSONStringer()
                    .object()
                    .key("gameBoxToken")
                    .value(gameBoxToken)
                    .key("accountType")
                    .value("4399")
                    .endObject().toString();
        }
    }
}
