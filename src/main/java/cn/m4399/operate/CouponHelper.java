/*
 * Requests a coupon offer for the current user and shows it in a dialog, followed by the
 * special-shaped startup ad. showCouponDialog posts device parameters, user state, game key, the
 * last popup time and, while it has not expired, the stored "connects" JSON. CouponInfo.isSuccess
 * saves any "connects" object from the response before the result is judged, and parse fills the
 * coupon fields. On success the popup time is saved and CouponDialog is shown, and the ad follows
 * when the dialog is dismissed. On failure the ad is shown at once. Stored state uses per-user
 * SharedPrefs keys built from the uid. The dialog builds a small report JSON in bindData that
 * click handlers extend and send with click events.
 */
package cn.m4399.operate;

import app.ui.BaseDialog;
import result.Result;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponHelper {

    /**
     * Keyed by user, so uid 123 gives "key_coupon_connects_123".
     */
    private static String getCouponConnectsKey() {
        return "key_coupon_connects_" + DeviceManager.getInstance().getUser().uid;
    }

    /**
     * Returns false, keeping the stored value, when nothing marks it as expired: cmd or expire is
     * missing, or now is earlier than expire. An empty preference, an expire at or before now, or
     * unparsable JSON clears the stored value and returns true. For example, expire "1000" with
     * the current time at 1500 seconds clears it.
     */
    private static boolean isCouponExpired() {
        String json = SharedPrefs.getString(getCouponConnectsKey(), "");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject cmd = jsonObject.optJSONObject("cmd");
                if (cmd == null) {
                    return false;
                }
                String expire = cmd.optString("expire");
                if (TextUtils.isEmpty(expire)) {
                    return false;
                }
                // Seconds, because expire is compared as a Unix time in seconds.
                long currentTime = System.currentTimeMillis() / 1000;
                if (currentTime < Long.parseLong(expire)) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Clearing the value means the next request sends no "connects".
        SharedPrefs.saveString(getCouponConnectsKey(), "");
        return true;
    }

    private static String getCouponPopTimeKey() {
        return "key_coupon_pop_time_" + DeviceManager.getInstance().getUser().uid;
    }

    public static void showCouponDialog() {

        HashMap params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("game_key", SessionManager.getInstance().getProvider().getGameKey());
        params.put("type", String.valueOf(1));
        // Sends an empty string before the first successful popup.
        params.put("last_time", SharedPrefs.getString(getCouponPopTimeKey(), ""));
        // The expiry check runs first because it may clear the stored value. The value is read
        // only afterwards.
        if (!isCouponExpired()) {
            params.put("connects", SharedPrefs.getString(getCouponConnectsKey(), ""));
        }

        String url = "https://m.api.example/openapiv2/gbcoupon-getNew.html";
        HttpRequestBuilder.post().setUrl(url)
                .addBodyParams(params)
                .executeAsyncTyped(CouponInfo.class, new ResultCallback5<CouponInfo>() {
                    @Override
                    public void onResult(Result<CouponInfo> result) {
                        if (result.isSuccess()) {
                            // The popup time is recorded in seconds, and only when a coupon was
                            // actually returned.
                            SharedPrefs.saveString(getCouponPopTimeKey(), String.valueOf(System.currentTimeMillis() / 1000));
                            CouponDialog couponDialog = new CouponDialog(DeviceManager.getInstance().getActivity(), result.getData());
                            couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // The ad follows the dialog however it is dismissed, by a
                                    // button, the close icon or otherwise.
                                    StartupAd.showSpecialShapedAd(DeviceManager.getInstance().getActivity());
                                }
                            });
                            couponDialog.show();
                        } else {
                            // A failed or empty response still leads to the ad, just without the
                            // coupon dialog.
                            StartupAd.showSpecialShapedAd(DeviceManager.getInstance().getActivity());
                        }
                    }
                });
    }

    /**
     * Response model whose isSuccess and parse hooks are called by the typed async request.
     */
    public static class CouponInfo implements JsonResponse {

        int couponId;
        int quota;
        int type;
        String name;
        String desc;
        String title;
        JSONObject config;
        JSONObject cancelButton;
        String cancelName;
        String cancelUrl;
        String cancelFunc;
        JSONObject okButton;
        String okName;
        String okUrl;
        String okFunc;
        JSONObject closeButton;
        int iconType;
        String iconTitle;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Runs for every response, even one later judged a failure. The new "connects" JSON is
            // stored as text for the next request.
            JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                SharedPrefs.saveString(getCouponConnectsKey(), String.valueOf(connects));
            }
            // Success needs code 200 and a non-null "result".
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // Missing numbers default to 0 and missing strings to "".
            couponId = json.optInt("id");
            quota = json.optInt("quota");
            type = json.optInt("type");
            name = json.optString("name");
            desc = json.optString("desc");
            config = json.optJSONObject("config");
            // Without config, or without a given button object, that button's fields stay null.
            // bindData uses null okButton and cancelButton to hide buttons.
            if (config != null) {
                title = config.optString("title");
                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null) {
                    cancelName = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }
                okButton = config.optJSONObject("btn_ok");
                if (okButton != null) {
                    okName = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }
                // Only whether btn_x is present is used, to show or hide the close icon.
                closeButton = config.optJSONObject("btn_x");
            }
            iconType = json.optInt("icon_type");
            iconTitle = json.optString("icon_title");
        }
    }

    private static class CouponDialog extends BaseDialog {

        private final CouponInfo coupon;
        /**
         * Null until bindData builds it. The jump-to-post-coupon and close_get actions rewrite it,
         * so later reports carry the added "goto" key.
         */
        private String couponJson;

        private CouponDialog(final Activity activity, CouponInfo couponInfo) {
            super(activity, new BaseDialog.DialogBuilder()
                    .width(ResUtils.getDimen("m4399_operate_vip_new_dialog_width"))
                    .theme(ResUtils.getStyle("m4399.Operate.Theme.Dialog.Content.Translucent"))
                    .layout(ResUtils.getLayout("m4399_ope_coupon_new_dialog")));
            this.coupon = couponInfo;
            // The owner activity is the one that GameBoxLauncher launches from.
            this.setOwnerActivity(activity);
        }

        @Override
        protected void bindClickListeners() {
            // The get button and the box button both run the ok action, and the cancel button runs
            // the cancel action.
            setOnClick(ResUtils.getId("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCouponAction(coupon.okFunc, coupon.okUrl);
                }
            });
            setOnClick(ResUtils.getId("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCouponAction(coupon.cancelFunc, coupon.cancelUrl);
                }
            });
            setOnClick(ResUtils.getId("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleCouponAction(coupon.okFunc, coupon.okUrl);
                }
            });

            // The close icon dismisses and reports event 38, the same as the "close" function.
            setOnClick(ResUtils.getId("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ClickEventReporter.reportClickEvent(38, couponJson);
                }
            });
        }

        /**
         * The server-sent func string picks the action. Values that match no case do nothing, and
         * the dialog stays open.
         */
        private void handleCouponAction(String function, String url) {
            switch (function) {
                // 跳转试玩活动
                case "jump-to-game-box-activies":
                    // The activity id comes from the URL's last path segment. For example,
                    // ".../1234.html" gives the segment "1234.html", which becomes 1234.
                    new GameBoxLauncher()
                            .withFrom(ResUtils.getStringId("m4399_ope_coupon_new_dialog_from"))
                            .withActivity(Integer.parseInt(Uri.parse(url)
                                    .getLastPathSegment()
                                    .replace(".html", "")), url)
                            .launch(getOwnerActivity());
                    ClickEventReporter.reportClickEvent(37, couponJson);
                    break;
                case "jump-to-post-coupon":
                    try {
                        // Adds "goto":"box" to the report JSON, for example
                        // {"coupon_id":5,"coupon_type":3,"uid":…,"goto":"box"}.
                        JSONObject jsonObject = new JSONObject(couponJson);
                        jsonObject.put("goto", "box");
                        couponJson = String.valueOf(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new GameBoxLauncher()
                            .withGameId(String.valueOf(coupon.couponId))
                            .withParams(new ReportParams().put(ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_new_dialog_from")))
                                    .put(ResUtils.getString(ResUtils.getStringId("m4399_ope_coupon_new_jump_to_from"))))
                            .launch(getOwnerActivity());
                    ClickEventReporter.reportClickEvent(36, couponJson);
                    break;

                case "close_get":
                    try {
                        JSONObject jsonObject = new JSONObject(couponJson);
                        // Adds "goto":"sdk" before the success toast and dismissal are reported.
                        jsonObject.put("goto", "sdk");
                        couponJson = String.valueOf(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UiHelper.showToast(ResUtils.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    ClickEventReporter.reportClickEvent(39, couponJson);
                    break;

                case "close":
                    dismiss();
                    ClickEventReporter.reportClickEvent(38, couponJson);
                    break;
            }
        }

        @Override
        protected void bindData() {
            ClickEventReporter.reportEvent(161);
            final MaxHeightScrollView dialogMaxScroll = (MaxHeightScrollView) findViewById(ResUtils.getId("m4399_ope_id_dialog_max_scroll"));
            dialogMaxScroll.setMaxHeight(ResUtils.getDimen("m4399_operate_dialog_max_height"));

            setText(ResUtils.getId("m4399_ope_id_tv_coupon_dialog_title"), coupon.title);
            // The coupon name is rendered as HTML markup.
            setText(ResUtils.getId("m4399_ope_id_tv_coupon_name"), Html.fromHtml(coupon.name));
            setText(ResUtils.getId("m4399_ope_id_tv_coupon_desc"), coupon.desc);
            setText(ResUtils.getId("m4399_ope_id_tv_coupon_quota"), String.valueOf(coupon.quota));

            // Types 1 and 2 show a single get button, and only when btn_ok exists. Type 3 shows a
            // two-button row with recoloured quota text. Any other type shows none of these
            // buttons.
            switch (coupon.type) {
                case 1:
                case 2:
                    if (coupon.okButton != null) {
                        setViewVisible(ResUtils.getId("m4399_ope_id_btn_coupon_get"), true);
                        setText(ResUtils.getId("m4399_ope_id_btn_coupon_get"), coupon.okName);
                    }
                    break;
                case 3:
                    final Button cancel = (Button) findViewById(ResUtils.getId("m4399_ope_id_btn_coupon_cancel"));
                    final Button box = (Button) findViewById(ResUtils.getId("m4399_ope_id_btn_coupon_box"));
                    if (coupon.cancelButton != null) {
                        setViewVisible(ResUtils.getId("m4399_ope_id_rl_coupon_btn_parent"), true);
                        cancel.setText(coupon.cancelName);
                        // With only a cancel button, the box button is hidden and cancel is
                        // centred at 160×37 dp with 16 sp text. The ok branch below mirrors this
                        // for an ok-only coupon.
                        if (coupon.okButton == null) {
                            box.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout.LayoutParams(ResUtils.dp(160), ResUtils.dp(37));
                            cancelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            cancel.setLayoutParams(cancelLayoutParams);
                            cancel.setTextSize(16);
                        }
                    }
                    if (coupon.okButton != null) {
                        setViewVisible(ResUtils.getId("m4399_ope_id_rl_coupon_btn_parent"), true);
                        box.setText(coupon.okName);
                        if (coupon.cancelButton == null) {
                            cancel.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams boxLayoutParams = new RelativeLayout.LayoutParams(ResUtils.dp(160), ResUtils.dp(37));
                            boxLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            box.setLayoutParams(boxLayoutParams);
                            box.setTextSize(16);
                        }
                    }
                    // View.setBackground exists only from API 16, so older systems keep the
                    // layout's background.
                    if (BuildInfo.sdkVersion >= 16) {
                        findViewById(ResUtils.getId("m4399_ope_id_ll_coupon_quota_bg")).setBackground(ContextCompat.getDrawable(getContext(), ResUtils.drawableId("m4399_ope_coupon_shape_content_bg_left_yellow")));
                    }
                    TextView tvCouponYuan = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_coupon_yuan"));
                    TextView tvCouponQuota = (TextView) findViewById(ResUtils.getId("m4399_ope_id_tv_coupon_quota"));
                    tvCouponQuota.setTextColor(getContext().getResources().getColor(ResUtils.getColorId("m4399_ope_color_ffffff")));
                    tvCouponYuan.setTextColor(getContext().getResources().getColor(ResUtils.getColorId("m4399_ope_color_ffffff")));
                    break;
            }

            final TextView iconIsVip = (TextView) findViewById(ResUtils.getId("m4399_ope_new_coupon_icon"));
            // An iconType of 0 hides the badge, 1 uses the exclusive drawable, and any other value
            // uses the vip drawable.
            switch (coupon.iconType) {
                case 0:
                    iconIsVip.setVisibility(View.GONE);
                    break;
                default:
                    iconIsVip.setText(coupon.iconTitle);
                    iconIsVip.setBackgroundResource(ResUtils.drawableId(coupon.iconType == 1
                            ? "m4399_ope_coupon_shape_icon_available_exclusive"
                            : "m4399_ope_coupon_shape_icon_available_vip"));
            }

            // The close icon is shown only when the response had btn_x.
            setViewVisible(ResUtils.getId("m4399_ope_id_iv_coupon_close"),
                    coupon.closeButton != null);

            try {
                // Builds the report JSON, for example {"coupon_id":5,"coupon_type":3,"uid":…}. If
                // building fails, couponJson stays null.
                JSONStringer jsonStringer = new JSONStringer().object();
                jsonStringer.key("coupon_id").value(coupon.couponId);
                jsonStringer.key("coupon_type").value(coupon.type);
                jsonStringer.key("uid").value(DeviceManager.getInstance().getUser().uid);
                jsonStringer.endObject();
                couponJson = jsonStringer.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
