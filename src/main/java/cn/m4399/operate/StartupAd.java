/*
 * Fetches startup ad entries, prepares their images and shows the first one once as a
 * special-shaped dialog. A successful fetch replaces the static item list. downloadAds then
 * prepares each image in place and drops entries whose URL ends in neither gif nor png.
 * showSpecialShapedAd calls getAntiTool().proceed() and commentController.checkAndPrompt() in both
 * branches: after the dialog is dismissed, or at once when there is nothing to show.
 */
package cn.m4399.operate;

import app.ui.BaseDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import result.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class StartupAd {
    final static ImageLoader fileCache = new ImageLoader();
    /**
     * Shared by fetchStartupAd and showSpecialShapedAd, and replaced as a whole on each successful
     * fetch.
     */
    static List<AdResponse.AdItem> adItems = new ArrayList<>();

    public static void fetchStartupAd() {
        HashMap baseParams = DeviceManager.getInstance().getDeviceParams();
        baseParams.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequestBuilder.post()
                .setUrl("https://m.4399api.com/openapiv2/startupAd-index.html")
                .addBodyParams(baseParams)
                .executeAsyncTyped(AdResponse.class, new ResultCallback5<AdResponse>() {
                    @Override
                    public void onResult(Result<AdResponse> result) {
                        if (result.success() && result.code() == 200) {
                            AdResponse r = result.data();
                            adItems = r.items;
                            downloadAds(adItems);
                        }
                    }
                });
    }

    public static void showSpecialShapedAd(Activity activity) {
        SpecialShapedDialog specialShapedDialog;
        // Only the first item counts, and it needs a local image path and must not have been
        // shown. shown is set before the dialog opens, so a later call skips it.
        if (adItems.size() > 0 && !TextUtils.isEmpty(adItems.get(0).localImagePath) && !adItems.get(0).shown) {
            adItems.get(0).shown = true;
            specialShapedDialog = new SpecialShapedDialog(activity, "about:blank",
                    2,
                    new BaseDialog.DialogBuilder()
                            .layout(ResUtils.layoutId("m4399_ope_special_shaped_dialog"))
                            .theme(ResUtils.styleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
            // The follow-up calls run on dismiss, so they wait until the ad is closed.
            specialShapedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    DeviceManager.getInstance().getAntiTool().proceed();
                    DeviceManager.getInstance().commentController.checkAndPrompt();
                }
            });
            specialShapedDialog.show();
        } else {
            DeviceManager.getInstance().getAntiTool().proceed();
            DeviceManager.getInstance().commentController.checkAndPrompt();
        }
    }

    private static void downloadAds(List<AdResponse.AdItem> adItems) {
        for (int i = 0; i < adItems.size(); i++) {
            AdResponse.AdItem item = adItems.get(i);
            String url = item.imageUrl;
            // Matching is by case-sensitive suffix, so a URL ending in GIF or jpg is removed. A
            // missing image key gives an empty string from optString, which is removed too.
            if (url.endsWith("gif")) {
                final String adPhotoForSpecialShape = FileUtils.join(
                        FileUtils.join(AppContext.get().getExternalFilesDir(null).getAbsolutePath(), "special_shaped"),
                        i + "_shaped.gif");
                fileCache.downloadToFile(adPhotoForSpecialShape, url);
                adItems.get(i).setLocalImagePath(adPhotoForSpecialShape);
            } else if (url.endsWith("png")) {
                fileCache.downloadBitmap(url);
                // For png the local path is the remote URL itself, not a file path.
                adItems.get(i).setLocalImagePath(url);
            } else {
                // Step back so the item that moves into this index is processed too
                adItems.remove(i--);
            }
        }
    }

    static class AdResponse implements JsonResponse {

        List<AdResponse.AdItem> items;

        AdResponse() {
            items = new ArrayList<>();
        }

        @Override
        public boolean isSuccess(int status, JSONObject response) {
            // Only HTTP status 200 with a non-null body counts as success.
            return status == 200 && response != null;
        }

        @Override
        public void parse(JSONObject response) {
            // A missing result array leaves the list empty, and entries that are not JSON objects
            // are skipped.
            JSONArray ids = response.optJSONArray("result");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject item = ids.optJSONObject(i);
                if (null != item) {
                    items.add(new AdResponse.AdItem(
                                    item.optString("id"),
                                    item.optString("activity_id"),
                                    item.optString("image"),
                                    item.optJSONObject("enter")
                            )
                    );
                }
            }
        }

        static class AdItem {
            String id, activityId, localImagePath, imageUrl;
            /**
             * Set once this item's dialog is shown, so each fetched item is displayed at most
             * once.
             */
            boolean shown;
            JSONObject enterParams;

            AdItem(String id, String activityId, String imageUrl, JSONObject enterParams) {
                this.id = id;
                this.activityId = activityId;
                this.imageUrl = imageUrl;
                this.enterParams = enterParams;
            }

            void setLocalImagePath(String localImagePath) {
                this.localImagePath = localImagePath;
            }
        }
    }
}
