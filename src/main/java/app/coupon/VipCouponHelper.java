/*
 * Fetches a VIP coupon offer from a server and shows it in a paged dialog, falling back to the
 * regular coupon dialog from CouponHelper when the request does not succeed. requestCoupons posts
 * device and user fields plus a per-user connects string kept in SharedPrefs.
 * VipCouponData.isSuccess writes any returned connects back under that same key and judges the
 * response, and parse fills the coupon array and button settings. VipCouponDialog builds one pager
 * page per coupon, tracks the selected page and sends each button's configured action through
 * handleAction, which reports a numbered click event carrying the extraJson built in initView.
 */
package app.coupon;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import app.ui.BaseDialog;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.CouponHelper;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ReportParams;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.coupon.UnderlinePageIndicator;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import result.Result;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class VipCouponHelper
{
    private static String getConnectsKey()
    {
        // Store different connects for different users
        return "key_vip_coupon_connects_" + DeviceManager.getInstance().getUser().uid;
    }

    /**
     * Sends the stored connects string for the current user, or an empty string before any has
     * been saved, along with device params, user state and the game key. A successful result opens
     * the VIP dialog on the current activity; any other result opens the regular coupon dialog
     * instead.
     */
    public static void requestCoupons()
    {
        HashMap params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("game_key", SessionManager.getInstance().getProvider().getGameKey());
        params.put("connects", SharedPrefs.getString(getConnectsKey(), ""));

        HttpRequestBuilder.post().setUrl("https://api.example/openapiv2/gbcoupon-vipNew.html")
                .addBodyParams(params)
                .executeAsyncTyped(VipCouponData.class, new ResultCallback5<VipCouponData>()
                {
                    @Override
                    public void onResult(Result<VipCouponData> result)
                    {
                        if (result.success()) {
                            new VipCouponDialog(DeviceManager.getInstance().getActivity(),
                                    result.data()).show();
                        } else {
                            CouponHelper.showCouponDialog();
                        }
                    }
                });
    }

    private static class VipCouponDialog extends BaseDialog
    {
        /**
         * Static, so each constructor call replaces the data that every instance reads from
         * initView and handleAction.
         */
        private static VipCouponData couponData;
        /**
         * Used as the index into couponData.coupons when building the coupon_id sent with click
         * events.
         */
        private int currentPage;
        // Extra fields for click events.
        private String extraJson;

        private VipCouponDialog(Activity activity, VipCouponData data)
        {
            super(activity, new DialogBuilder()
                    .layout(ResUtils.layout("m4399_ope_vip_coupon_new_dialog"))
                    .width(ResUtils.dimen("m4399_operate_vip_new_dialog_width"))
                    .theme(ResUtils.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
            couponData = data;
            setOwnerActivity(activity);
        }

        /**
         * Action names come from a button's func field and key from its url; an unknown or empty
         * action falls to default and does nothing, not even a report.
         */
        private void handleAction(String action, String key)
        {
            switch (action)
            {
                case "close":
                    dismiss();
                    ClickEventReporter.reportClickEvent(38, extraJson);
                    break;
                case "jump-to-game-box-activies":
                    // The activity page id is the last URL path segment with .html removed, e.g. a
                    // key ending in /7.html gives 7; a segment that is not then a whole number
                    // makes parseInt throw.
                    new GameBoxLauncher().from(ResUtils.string("m4399_ope_coupon_new_dialog_from"))
                            .activityPage(Integer.parseInt(Uri.parse(key).getLastPathSegment()
                                    .replace(".html", "")), key).launch(getOwnerActivity());
                    ClickEventReporter.reportClickEvent(37, extraJson);
                    break;
                case "jump-to-post-coupon":
                    try
                    {
                        // If extraJson does not parse, the catch leaves it unchanged and the
                        // launch and report below still run with the old extras.
                        JSONObject extra = new JSONObject(extraJson);
                        // currentPage only changes through onPageSelected and starts at 0. An
                        // empty coupon array makes c null, and an empty coupon id is used then.
                        JSONObject c = couponData.coupons.optJSONObject(currentPage);
                        extra.put("coupon_id", c == null ? "" : c.optString("id"));
                        extra.put("goto", "box");
                        // Update extra fields
                        extraJson = String.valueOf(extra);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // Reads the same coupon as the extras above, again using an empty id when the
                    // page index has no coupon object.
                    new GameBoxLauncher().couponId(couponData.coupons.optJSONObject(currentPage) == null ? ""
                            : couponData.coupons.optJSONObject(currentPage).optString("id"))
                            .report(new ReportParams()
                                    .add(ResUtils.getString(ResUtils.string("m4399_ope_coupon_new_dialog_from")))
                                    .add(ResUtils.getString(ResUtils.string("m4399_ope_coupon_new_jump_to_from")))
                    ).launch(getOwnerActivity());
                    // Reported after the update, so the event's extras carry coupon_id and goto
                    // set to box.
                    ClickEventReporter.reportClickEvent(36, extraJson);
                    break;
                case "close_get":
                    try
                    {
                        JSONObject extra = new JSONObject(extraJson);
                        JSONObject c = couponData.coupons.optJSONObject(currentPage);
                        extra.put("coupon_id", c == null ? "" : c.optString("id"));
                        // goto marks this path as sdk, against box for jump-to-post-coupon; the
                        // extras are updated before dismiss so event 39 carries them.
                        extra.put("goto", "sdk");
                        extraJson = String.valueOf(extra);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    UiHelper.showToast(ResUtils.string("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    ClickEventReporter.reportClickEvent(39, extraJson);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void dismiss()
        {
            // Every close path, including the X icon, the close action and close_get, goes through
            // here, so the regular coupon dialog follows each closing of this one.
            super.dismiss();
            CouponHelper.showCouponDialog();
        }

        @Override
        protected void initData()
        {
        }

        @Override
        protected void initView()
        {
            // Event 161 is reported each time the view is built, before any button is wired.
            ClickEventReporter.reportEvent(161);

            MaxHeightScrollView scrollView = (MaxHeightScrollView) findViewById(ResUtils.id("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(ResUtils.dimen("m4399_operate_dialog_max_height"));

            ViewPager pager = (ViewPager) findViewById(ResUtils.id("m4399_ope_vip_coupon_new_viewPager"));
            CouponPagerAdapter adapter = new CouponPagerAdapter();
            // parse never leaves coupons null, so an empty response gives size 0 and no pages.
            final int size = couponData.coupons.length();
            for (int i = 0; i < size; i++)
            {
                adapter.addCoupon(new CouponPagerAdapter.CouponItem(
                        couponData.coupons.optJSONObject(i)));
            }
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int i, float v, int i2)
                {

                }

                @Override
                public void onPageSelected(int i)
                {
                    currentPage = i;
                }

                @Override
                public void onPageScrollStateChanged(int i)
                {

                }
            });
            // A limit equal to the coupon count keeps every page attached once created, so swiping
            // back does not inflate and bind it again.
            pager.setOffscreenPageLimit(size);

            UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(ResUtils.id("m4399_ope_vip_coupon_line_indicator"));
            // With zero or one coupon there is nothing to page through, so the indicator is hidden
            // instead of bound.
            if (size <= 1)
            {
                indicator.setVisibility(View.GONE);
            } else
            {
                indicator.setViewPager(pager);
            }

            setText(ResUtils.id("m4399_ope_id_tv_coupon_dialog_title"),
                    Html.fromHtml(couponData.title));

            // The get and box buttons both run the ok action; which of them is shown depends on
            // the button config below.
            setOnClick(ResUtils.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    handleAction(couponData.okFunc, couponData.okUrl);
                }
            });
            setOnClick(ResUtils.id("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    handleAction(couponData.cancelFunc, couponData.cancelUrl);
                }
            });
            setOnClick(ResUtils.id("m4399_ope_id_btn_coupon_box"), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    handleAction(couponData.okFunc, couponData.okUrl);
                }
            });
            setOnClick(ResUtils.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });

            // Both buttons configured shows the two-button row, cancel beside box; only ok shows
            // the single get button; a config with only a cancel button changes no visibility
            // here.
            if (couponData.cancelButton != null && couponData.okButton != null)
            {
                setVisible(ResUtils.id("m4399_ope_id_rl_coupon_btn_parent"), true);
                // Update button names
                setText(ResUtils.id("m4399_ope_id_btn_coupon_cancel"), couponData.cancelText);
                setText(ResUtils.id("m4399_ope_id_btn_coupon_box"), couponData.okText);
            } else if (couponData.okButton != null)
            {
                setVisible(ResUtils.id("m4399_ope_id_btn_coupon_get"), true);
                // Update button names
                setText(ResUtils.id("m4399_ope_id_btn_coupon_get"), couponData.okText);
            }
            // btn_x absent from the config hides the close icon.
            if (couponData.closeButton == null)
            {
                setVisible(ResUtils.id("m4399_ope_id_iv_coupon_close"), false);
            }

            try
            {
                // Base extras for click events, vip_month 1 and the uid; handleAction later adds
                // coupon_id and goto to this object. If building it fails, extraJson stays unset.
                extraJson = new JSONStringer()
                        .object()
                        .key("vip_month").value(1)
                        .key("uid").value(DeviceManager.getInstance().getUser().uid)
                        .endObject()
                        .toString();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the response fields the dialog reads: the coupon array, plus the title and button
     * settings taken from config.
     */
    private static class VipCouponData implements JsonResponse
    {
        JSONArray coupons;
        JSONObject config, cancelButton, okButton, closeButton;
        String title, cancelText, cancelUrl, cancelFunc, okText, okUrl, okFunc;

        @Override
        public boolean isSuccess(int what, JSONObject json)
        {
            // A connects object is saved for the current user whenever present, even in a response
            // that is then judged a failure, and is sent back with the next request.
            JSONObject connects = json.optJSONObject("connects");
            if (connects != null)
            {
                SharedPrefs.saveString(getConnectsKey(), String.valueOf(connects));
            }
            int code = json.optInt("code");
            // Success needs code 200 and a result key that is present and not JSON null; e.g. code
            // 200 with result null returns false.
            if (code == 200 && !json.isNull("result"))
            {
                return true;
            }
            return false;
        }

        @Override
        public void parse(JSONObject json)
        {
            // coupons is left empty if the key is missing, so initView can read its length.
            coupons = json.optJSONArray("coupons");
            if (coupons == null)
            {
                coupons = new JSONArray();
            }
            // Without config, title and every button field stay null, so initView shows neither
            // button layout and hides the close icon. A button object present but missing name,
            // func or url gets empty strings for them.
            config = json.optJSONObject("config");
            if (config != null)
            {
                title = config.optString("title");
                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null)
                {
                    cancelText = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }
                okButton = config.optJSONObject("btn_ok");
                if (okButton != null)
                {
                    okText = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }
                closeButton = config.optJSONObject("btn_x");
            }
        }
    }
}
