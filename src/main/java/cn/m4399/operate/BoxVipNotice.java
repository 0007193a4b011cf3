/*
 * Requests a VIP notice from the server and shows it in a NoticeDialog when a successful response
 * arrives. fetchNotice posts the device parameters plus the user's state, and the typed callback
 * parses the body into NoticeResponse. On success it cancels the pending timeout task and picks
 * the activity that will own the dialog. The shared canShow flag is passed into the dialog and
 * also gates the coupon request made on failure; the timeout task clears that flag and fetches
 * again.
 */
package cn.m4399.operate;

import result.Result;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.coupon.VipCouponHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class BoxVipNotice {
    /**
     * Static, so every instance shares it; it is held weakly so a finished activity can still be
     * collected.
     */
    private static WeakReference<Activity> activityRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean canShow = true;

    /**
     * When run, it turns canShow off for this instance and repeats the request, so the next dialog
     * is built with canShow false and a failed reply skips coupons.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            canShow = false;
            fetchNotice();
        }
    };

    public void fetchNotice() {
        HashMap params = DeviceManager.getInstance().getDeviceParams();
        params.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequestBuilder.post()
                .setUrl("https://m.gameapi.example/openapiv2/boxVip-notice.html")
                .addBodyParams(params)
                .executeAsyncTyped(NoticeResponse.class, new ResultCallback5<NoticeResponse>() {
                    @Override
                    public void onResult(Result<NoticeResponse> result) {
                        if (result.isSuccess()) {
                            // Removes timeout task immediately after receiving response.
                            mainHandler.removeCallbacks(timeoutTask);
                            // SystemChecks.isAlive decides whether the remembered activity may own
                            // the dialog; otherwise the provider's activity is used.
                            if (activityRef != null && SystemChecks.isAlive(activityRef.get())) {
                                // Shows notice dialog on the remembered activity while it is alive.
                                new NoticeDialog(activityRef.get(), result.data(), canShow).show();
                            } else {
                                // Falls back to the provider's activity as owner.
                                new NoticeDialog(DeviceManager.getInstance().getActivity(), result.data(), canShow).show();
                                // Drops the stale reference so later responses go straight to the
                                // fallback activity.
                                if (activityRef != null) {
                                    activityRef.clear();
                                }
                            }
                        } else if (canShow) {
                            // Reached only on a failed response while canShow is still true.
                            VipCouponHelper.requestCoupons();
                        }
                    }
                });
    }

    static class NoticeResponse implements JsonResponse {
        String title;
        String tips;
        String buttonName;
        String buttonUrl;
        JSONArray content;

        @Override
        public boolean isSuccess(int code, JSONObject jo) {
            return new JsonChecker()
                    .addValueCheck(200, "code")
                    .addNotEmptyCheck("result")
                    .check(jo);
        }

        @Override
        public void parse(JSONObject jo) {
            title = jo.optString("title");
            tips = jo.optString("tips");
            content = jo.optJSONArray("content");
            JSONObject buttonJo = jo.optJSONObject("button");
            // Without a "button" object both button fields stay null, while missing text fields
            // come back from optString as empty strings.
            if (buttonJo != null) {
                buttonName = buttonJo.optString("name");
                buttonUrl = buttonJo.optString("url");
            }
        }
    }
}
