package cn.m4399.operate.extension.ics;

import android.app.Activity;

import app.ui.ProgressDialog;
import cn.m4399.operate.GameApi;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import result.Result;

/**
 * Asks the server for the entry page of a service (for example "complaintAdd") through
 * game-geturl, behind a progress dialog. Only a page with a url reaches the callback; otherwise
 * a toast says the network is abnormal, as the float ball's message list does.
 */
public class IcsEntryRequest {

    public static class Entry {
        public final String title;
        public final String url;

        Entry(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    public static void load(final Activity activity, String type, final ResultCallback5<Entry> callback) {
        final ProgressDialog progress = ProgressDialog.show(activity, ResUtils.getStringId("m4399_ope_loading"));
        new GameApi().fetchGameUrl(type, new ResultCallback5<HttpResponse2>() {
            @Override
            public void onResult(Result<HttpResponse2> result) {
                // The dialog is only touched while its activity is alive.
                if (SystemChecks.isAlive(activity)) {
                    progress.dismiss();
                }
                // A failed request and a response with a missing or empty url both end in the
                // toast. The callback never hears of a failure.
                String url = result.isSuccess() ? result.getData().getJson().optString("url") : "";
                if (url.length() > 0) {
                    String title = result.getData().getJson().optString("title");
                    // The title may be empty; only the url is required.
                    callback.onResult(new Result<>(result, new Entry(title, url)));
                } else {
                    UiHelper.showToast(ResUtils.getStringId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }
}
