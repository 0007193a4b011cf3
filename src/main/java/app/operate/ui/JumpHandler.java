/*
 * Turns action URLs into UI actions by matching string prefixes. handleUrl passes "customonclick:"
 * back to its callback and sends every other URL to handleUrlAction. handleUrlAction tests the
 * prefixes in order and runs the first match: copying to the clipboard, feedback, customer service
 * through CustomerServiceLauncher's router, game box pages, or ID card binding. Any URL that
 * matches no prefix opens as a web page in TranslucentBaseFragment. Payloads are pulled out with
 * String.replace and substring on marker text, so a marker runs to the end of the URL unless the
 * code cuts it at the next "&".
 */
package app.operate.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;

import result.Result;
import app.ui.HtmlFragment;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.FloatingPopup;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Handle jump to actions.
 */

public class JumpHandler {

    /**
     * The callback is invoked only for "customonclick:" and gets no result for any other URL. url
     * must be non-null. showingHost is passed on as the source argument.
     */
    public static void handleUrl(Activity activity, FloatingPopup showingHost,
                                 final String url, final ResultCallback5<Void> callback) {
        if (url.startsWith("customonclick:")) {
            callback.onResult(new Result<>(Result.CUSTOM_ONCLICK));
            return;
        }

        handleUrlAction(activity, showingHost, url);
    }

    /**
     * Handle a special action url or open it as a web page.
     *
     * @param activity the activity to do the actions.
     * @param source the caller; not used.
     * @param url http url or special fixed format url
     */
    public static void handleUrlAction(Activity activity, Object source, final String url) {
        if (url.startsWith("copy:")) {
            // replace strips every "copy:" in the string, not only the leading one, so "copy:abc"
            // copies "abc".
            StringUtils.copyToClipboard(url.replace("copy:", ""));
            UiHelper.showToast(ResUtils.getStringId("m4399_ope_auth_copy_success"));
        } else if (url.startsWith("jump-to-feedback")) {
            // Full screen is requested when "fullscreen" appears anywhere in the URL.
            ComplaintFragment.open(activity, url.contains("fullscreen"));
        } else if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
            // "jump-to-server:" always uses the generic fragment. "jump-to-54-server:" uses the 54
            // fragment on API 23 and above.
            final boolean useLowSdk = url.startsWith("jump-to-server:");
            String title = ResUtils.getString(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"));
            String targetUrl = url.replace(useLowSdk ? "jump-to-server:" : "jump-to-54-server:", "");
            if (url.contains("&title=")) {
                title = url.substring(url.indexOf("&title=")).replace("&title=", "");
                //如果title值中还有拼接的其他参数(比如&url=),需要做处理.
                if (title.indexOf("&") > 0) {
                    title = title.substring(0, title.indexOf("&"));
                }
                if (useLowSdk) {
                    //url中只需要获取联系客服的url
                    targetUrl = targetUrl.replace("&title=" + title, "");
                }
            }

            // The router's start changes the class only when the target contains sdk_54kf.
            // Otherwise the class chosen here is launched and event 98 is reported.
            CustomerServiceLauncher.createRouter()
                    .setFragmentClass(
                            !useLowSdk && BuildInfo.sdkInt >= Build.VERSION_CODES.M ?
                                    CustomerServiceFragment54.class : CustomerServiceFragment.class
                    )
                    .setTitle(title)
                    .setEntryUrl(targetUrl)
                    .start(activity, OperateActivity.class);
        } else if (url.startsWith("jump-to-circle")) {
            // Every game-box branch tags its launcher with the same from-label string resource.
            new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .openCircle()
                    .show(activity);
        } else if (url.startsWith("jump-to-strategy")) {
            new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .openStrategy()
                    .show(activity);
        } else if (url.startsWith("jump-to-dynamic")) {
            new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .openDynamic()
                    .show(activity);
        } else if (url.startsWith("jump-to-gift")) {
            // Reads the gift id from the cloud init state, so DeviceManager's init state and its
            // cloudInfo must already be loaded.
            int giftId = DeviceManager.getInstance().getInitState().cloudInfo.giftId;
            new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .openGift(giftId)
                    .show(activity);
        } else if (url.startsWith("jump-to-website")) {
            new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .openWebsite()
                    .show(activity);
        } else if (url.startsWith("jump-to-post-detail:")) {
            // "jump-to-post-detail:123" gives post 123. A non-numeric id makes parseInt throw, and
            // this branch does not catch it.
            String id = url.replace("jump-to-post-detail:", "");
            int categoryId = DeviceManager.getInstance().getInitState().cloudInfo.postCategoryId;
            new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .openPost(Integer.parseInt(id), categoryId, "extra_a_label_click")
                    .show(activity);
        } else if (url.startsWith("jump-to-post-coupon:")) {
            String id = url.replace("jump-to-post-coupon:", "");
            new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .openPostCoupon(id)
                    .show(activity);
        } else if (url.startsWith("jump-to-game-box-activies:")) {
            final String targetUrl = url.replace("jump-to-game-box-activies:", "");
            final Uri uri = Uri.parse(targetUrl);
            final int activityId = Integer.parseInt(uri.getLastPathSegment().replace(".html", ""));
            new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .openActivity(activityId, targetUrl)
                    .show(activity);
        } else if (url.startsWith("jump-to-game-box-tool:")) {
            try {
                String toolArgs = url.replace("jump-to-game-box-tool:" , "");
                String toolUrl = toolArgs;
                String toolId = "-1";
                if (url.contains("&game-box-tool-id=")) {
                    toolUrl = toolArgs.substring(0, toolArgs.indexOf("&game-box-tool-id="));
                    toolId = toolArgs.substring(toolArgs.indexOf("&game-box-tool-id=") + "&game-box-tool-id=".length());
                    if (toolId.contains("&")) {
                        toolId = toolId.substring(0, toolId.indexOf("&"));
                    }
                } else if (url.contains("&game-box-tool-title=")) {
                    // With only a title marker, the tool URL is everything before that marker.
                    toolUrl = toolArgs.substring(0, toolArgs.indexOf("&game-box-tool-title="));
                }
                String title = null;
                if (url.contains("&game-box-tool-title=")) {
                    // The title runs from the marker to the end of the string, so for the trace
                    // above it is "Map".
                    title = toolArgs.substring(toolArgs.indexOf("&game-box-tool-title=") + "&game-box-tool-title=".length());
                }

                new GameBoxLauncher().fromLabel(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                        .withTitle(title)
                        .withSource(toolUrl)
                        .openTool(Integer.parseInt(toolId), title, toolUrl)
                        .show(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5:")) {
            String targetUrl = url.replace("jump-to-auth-H5:" , "");
            // -1 when no orientation marker is present. A landscape or portrait marker sets the
            // orientation and is removed from the target.
            int orientation = -1;
            if (targetUrl.contains("&bindIdCardFragmentOrientation=landscape")) {
                targetUrl = targetUrl.replace("&bindIdCardFragmentOrientation=landscape", "");
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (targetUrl.contains("&bindIdCardFragmentOrientation=portrait")) {
                targetUrl = targetUrl.replace("&bindIdCardFragmentOrientation=portrait", "");
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            String title = null;
            if (targetUrl.contains("&jump-to-auth-H5-title=")) {
                title = targetUrl;
                title = title.substring(title.indexOf("&jump-to-auth-H5-title=")).replace("&jump-to-auth-H5-title=" ,"");
                targetUrl = targetUrl.replace("&jump-to-auth-H5-title=" ,"");
                targetUrl = targetUrl.replace(title ,"");
            }

            // The binding result is ignored by this empty callback.
            BindIdCardFragment.openBindIdCard(activity, true, orientation, title, targetUrl, new ResultCallback5<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                }
            });
        } else {
            String title = null;
            // The custom title runs to the end of the URL. With no title the page gets navigation
            // 1 and the URL as is. With a title it gets navigation 0, and
            // "&android-custom-title=<title>" is stripped from the entry URL.
            if (url.contains("&android-custom-title=")) {
                title = url.substring(url.indexOf("&android-custom-title="))
                        .replace("&android-custom-title=", "");
            }
            HtmlFragment.newBuilder()
                    .setFragmentClass(TranslucentBaseFragment.class)
                    .setNavigation(title == null ? 1 : 0)
                    .setTitle(title)
                    .setEntryUrl(title == null ? url : url.replace("&android-custom-title=" + title, ""))
                    .start(activity, OperateActivity.class);
        }
    }
}
