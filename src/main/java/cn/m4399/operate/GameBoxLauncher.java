/*
 * Builds an intent for a page of the game center app and opens it, falling back to a web page or
 * an APK download when no app can handle the intent. Each page method stores launchIntent and
 * usually targetUrl, the download address for that page taken from the update info. Setters add
 * the title, trace, web URL and display options. openOnUiThread then decides on the UI thread: a
 * resolvable intent is started with the trace attached, otherwise a set url opens in a web dialog
 * or landscape activity, otherwise targetUrl is downloaded.
 */
package cn.m4399.operate;

import app.ui.BaseDialog;
import app.operate.ui.WebSupportDialog;
import result.Result;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.LandscapeWebActivity;
import cn.m4399.operate.provider.DeviceManager;

public class GameBoxLauncher {
    /**
     * Shown by the web fallbacks. forumsDetail, actionPage and strategy set it from string
     * resources.
     */
    private CharSequence title;
    /**
     * Put on the intent in openOnUiThread and passed to the APK download. Each trace setter
     * replaces it.
     */
    private String externalTrace;
    /**
     * Download address used when the intent cannot be resolved. It is read from the update info
     * when the launcher is constructed, and most page methods overwrite it.
     */
    private String targetUrl = GameCenterUpdater.getUpdateInfo().downloadUrl;
    /**
     * Null until a page method or toHome sets it. Each later call replaces it.
     */
    private Intent launchIntent;
    /**
     * Web fallback address, consulted only in openOnUiThread and only when the intent cannot be
     * resolved.
     */
    private String url;
    /**
     * toolWebView sends tool pages to the landscape web activity. For other pages, landscape
     * chooses between the web dialog and that activity.
     */
    private boolean toolWebView, landscape;

    /**
     * Names the target page in routerUrl and also passes the user's uid, access token and client
     * id.
     */
    private Intent giftDetailIntent(int giftId) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", giftId);
        intent.putExtra("uid", deviceManager().getUser().uid);
        intent.putExtra("access_token", deviceManager().getUser().accessToken);
        intent.putExtra("client_id", deviceManager().getInitState().appInfo.clientId);

        return intent;
    }

    /**
     * Like gameDetailIntent, gameDetailTabIntent, postDetailIntent and activityDetailIntent, it
     * sets no package, so any app declaring the action can receive it.
     */
    private Intent zoneTopicIntent() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ZONE_TOPIC");
        intent.putExtra("game_id", deviceManager().getInitState().gameInfo.gameId);
        return intent;
    }

    /**
     * Takes the game id as a string, whereas gameDetailTabIntent puts it as an int.
     */
    private Intent gameDetailIntent(String gameId) {
        Intent intent = new Intent("com.m4399.gamecenter.action.GAME_DETAILS");
        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", deviceManager().getUdid());
        return intent;
    }

    /**
     * Carries the circle and forum ids from the init game info together with the account, game,
     * device and client extras.
     */
    private Intent forumsDetailIntent() {
        Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", deviceManager().getInitState().gameInfo.gamehubId);
        intent.putExtra("forums_id", deviceManager().getInitState().gameInfo.forumsId);
        intent.putExtra("uid", deviceManager().getUser().uid);
        intent.putExtra("access_token", deviceManager().getUser().accessToken);
        intent.putExtra("game_id", deviceManager().getInitState().gameInfo.gameId);
        intent.putExtra("device_id", deviceManager().getUdid());
        intent.putExtra("client_id", deviceManager().getInitState().appInfo.clientId);

        return intent;
    }

    /**
     * Generic intent for a caller-given action, carrying the client id, game id, user, token and
     * device id.
     */
    private Intent actionIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", deviceManager().getInitState().appInfo.clientId);
        intent.putExtra("game_id", deviceManager().getInitState().gameInfo.gameId);
        intent.putExtra("uid", deviceManager().getUser().uid);
        intent.putExtra("access_token", deviceManager().getUser().accessToken);
        intent.putExtra("device_id", deviceManager().getUdid());

        return intent;
    }

    private DeviceManager deviceManager() {
        return DeviceManager.getInstance();
    }

    /**
     * True when SystemChecks finds the game center package able to handle the action.
     */
    public static boolean canHandleGameBox(String action) {
        return SystemChecks.canHandle(action, "com.m4399.gamecenter");
    }

    /**
     * Current game's detail page at tab itemIndex; strategy passes 1 and defaultTab passes 0.
     */
    private Intent defaultTabIntent(int itemIndex) {
        return gameDetailTabIntent(itemIndex, deviceManager().getInitState().gameInfo.gameId);
    }

    private Intent gameDetailTabIntent(int itemIndex, int gameId) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", itemIndex);
        return intent;
    }

    /**
     * fromPage is added only when non-empty, so the extra is absent rather than blank.
     */
    private Intent postDetailIntent(int tid, int fid, String fromPage) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", tid);
        intent.putExtra("intent.extra.gamehub.forums.id", fid);
        if (StringUtils.notEmpty(fromPage)) {
            intent.putExtra("intent.extra.gamehub.forum.from", fromPage);
        }
        return intent;
    }

    /**
     * A toolId of -1 omits the tool id and a null title omits the title, while the url extra is
     * always put.
     */
    private Intent webToolIntent(int toolId, String title, String url) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", url);

        return intent;
    }

    private Intent couponIntent(String couponTag) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", deviceManager().getInitState().appInfo.clientId);
        intent.putExtra("game_id", deviceManager().getInitState().gameInfo.gameId);
        intent.putExtra("uid", deviceManager().getUser().uid);
        intent.putExtra("access_token", deviceManager().getUser().accessToken);
        intent.putExtra("device_id", deviceManager().getUdid());
        intent.putExtra("coupon_id", couponTag);

        return intent;
    }

    /**
     * Packs the current game's id, name, hub and forum ids with the caller's video file data;
     * intent_open_home is fixed at 0.
     */
    private Intent publishVideoIntent(String gameIconUrl, String videoPath, String videoCoverUrl,
                                      long videoSize, int videoDuration) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id", deviceManager().getInitState().gameInfo.gameId);
        intent.putExtra("intent.extra.game.name", deviceManager().getInitState().appInfo.name);
        intent.putExtra("intent.extra.game.icon", gameIconUrl);
        intent.putExtra("intent.extra.gamehub.id", deviceManager().getInitState().gameInfo.gamehubId);
        intent.putExtra("intent.extra.game.forums.id", deviceManager().getInitState().gameInfo.forumsId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("video_cover", videoCoverUrl);
        intent.putExtra("video_size", videoSize);
        intent.putExtra("video_duration", videoDuration);
        intent.putExtra("intent_open_home", 0);

        return intent;
    }

    /**
     * Starts launchIntent with the app's enter and exit animations and reports SUCCESS. Any
     * exception during the launch is toasted, printed, sent as an error report and reported as
     * FAILURE.
     */
    private void startGameBox(Activity activity, final ResultCallback5<Void> callback) {
        Logger.verbose("Use GameBox Intent, action=[%s], extra=[%s]",
                launchIntent.getAction(), launchIntent.getExtras());
        try {
            Result<Void> result = Result.SUCCESS;
            if (SystemChecks.isAlive(activity)) {
                activity.startActivity(launchIntent);
                AppContext.AnimState animState = AppContext.animState();
                activity.overridePendingTransition(animState.enterAnim, animState.exitAnim);
            } else {
                // An activity that isAlive rejects is not used: the result becomes FAILURE and a
                // toast tells the user to retry.
                result = Result.FAILURE;
                UiHelper.showToast(ResUtils.stringId("m4399_ope_game_box_start_error_activity"));
                Logger.verboseObject("page error, retry later");
            }
            callback.onResult(result);
        } catch (Exception e) {
            UiHelper.showToast(ResUtils.stringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            // The report records the action name, the intent, the error and the launching
            // activity's class name.
            new ErrorReport().setAction("operate.gamebox.launch_app")
                    .setIntent(launchIntent).setError(e)
                    .setEntry(activity.getClass().getSimpleName()).send();
            callback.onResult(Result.FAILURE);
        }
    }

    private Intent activityDetailIntent(int activityId, String url) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "activities/detail");
        intent.putExtra("intent.extra.activity.id", activityId);
        intent.putExtra("intent.extra.activity.url", url);

        return intent;
    }

    public GameBoxLauncher zoneTopic() {
        this.targetUrl = GameCenterUpdater.getUpdateInfo().defaultUrl;
        this.launchIntent = zoneTopicIntent();
        return this;
    }

    /**
     * First tab of the given game's detail page, whereas defaultTab uses the current game.
     */
    public GameBoxLauncher gameDetail(int gameId) {
        this.targetUrl = GameCenterUpdater.getUpdateInfo().toolUrl;
        this.launchIntent = gameDetailTabIntent(0, gameId);
        return this;
    }


    public GameBoxLauncher forumsDetail() {
        this.title = ResUtils.getString(ResUtils.stringId("m4399_ope_game_box_game_forum"));
        this.targetUrl = GameCenterUpdater.getUpdateInfo().defaultUrl;
        this.launchIntent = forumsDetailIntent();
        return this;
    }

    /**
     * An action containing GAME_DETAILS shows the no-gift toast at once, before anything launches.
     * The title and target URL are the gift page's for every action.
     */
    public GameBoxLauncher actionPage(String action) {
        if (action.contains("GAME_DETAILS")) {
            UiHelper.showToast(ResUtils.stringId("m4399_ope_game_box_no_gift"));
        }
        this.title = ResUtils.getString(ResUtils.stringId("m4399_ope_game_box_gift"));
        this.targetUrl = GameCenterUpdater.getUpdateInfo().giftUrl;
        this.launchIntent = actionIntent(action);
        return this;
    }

    /**
     * Leaves targetUrl unchanged, as activity, tool, giftDetail and publishVideo also do. It stays
     * the initial download URL unless an earlier call changed it.
     */
    public GameBoxLauncher gameDetailPage() {
        this.launchIntent = gameDetailIntent(String.valueOf(deviceManager().getInitState().gameInfo.gameId));
        return this;
    }

    public GameBoxLauncher setUrl(String url) {
        this.url = url;
        return this;
    }


    public GameBoxLauncher strategy() {
        this.title = ResUtils.getString(ResUtils.stringId("m4399_ope_game_box_strategy"));
        this.targetUrl = GameCenterUpdater.getUpdateInfo().strategyUrl;
        this.launchIntent = defaultTabIntent(1);
        return this;
    }

    public GameBoxLauncher defaultTab() {
        this.targetUrl = GameCenterUpdater.getUpdateInfo().toolUrl;
        this.launchIntent = defaultTabIntent(0);
        return this;
    }

    public GameBoxLauncher post(int tid, int fid, String fromPage) {
        this.targetUrl = GameCenterUpdater.getUpdateInfo().defaultUrl;
        this.launchIntent = postDetailIntent(tid, fid, fromPage);
        return this;
    }

    public GameBoxLauncher activity(int id, String url) {
        this.launchIntent = activityDetailIntent(id, url);
        return this;
    }

    /**
     * toolWebView is never cleared, so a later page method still uses the tool web activity for
     * its fallback.
     */
    public GameBoxLauncher tool(int id, String title, String url) {
        this.toolWebView = true;
        this.launchIntent = webToolIntent(id, title, url);
        return this;
    }

    /**
     * Builds the trace string at once, so later changes to params are not seen.
     */
    public GameBoxLauncher setReport(ReportParams params) {
        this.externalTrace = params.build();
        return this;
    }

    public GameBoxLauncher setTitle(CharSequence title) {
        this.title = title;

        return this;
    }

    public GameBoxLauncher coupon(String couponTag) {
        this.launchIntent = couponIntent(couponTag);
        this.targetUrl = GameCenterUpdater.getUpdateInfo().couponUrl;
        return this;
    }

    public GameBoxLauncher publishVideo(String gameIconUrl, String videoPath, String videoCoverUrl,
                                        long videoSize, int videoDuration) {
        launchIntent = publishVideoIntent(gameIconUrl, videoPath, videoCoverUrl, videoSize,
                videoDuration);

        return this;
    }

    /**
     * Opens the page set earlier, or the game center's main launch intent when none was set; that
     * is null when the package is not installed, which leads to the URL or download fallback.
     */
    public void launch(Activity activity) {
        if (launchIntent == null) {
            toHome();
        }
        this.openOnUiThread(activity);
    }

    /**
     * Replaces any page intent set before, so calling it after a page method discards that page.
     */
    public GameBoxLauncher toHome() {
        this.targetUrl = GameCenterUpdater.getUpdateInfo().launchUrl;
        this.launchIntent = AppContext.getContext().getPackageManager()
                .getLaunchIntentForPackage("com.m4399.gamecenter");
        return this;
    }

    public GameBoxLauncher prepare() {
        return toHome();
    }

    /** A page of the game center's router, with the caller's mark in its extra. */
    public GameBoxLauncher toRouter(int routerId, String routerData, String extra) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerId", routerId);
        intent.putExtra("routerData", routerData);
        intent.putExtra("extra", extra);
        intent.putExtra("uid", deviceManager().getUser().uid);
        intent.putExtra("access_token", deviceManager().getUser().accessToken);
        intent.putExtra("client_id", deviceManager().getInitState().appInfo.clientId);
        this.targetUrl = GameCenterUpdater.getUpdateInfo().defaultUrl;
        this.launchIntent = intent;
        return this;
    }

    /**
     * Decides on the calling thread, skips the url fallback and attaches no externalTrace; its
     * download shows a publish tip instead. The callback is called only on the launch branch.
     */
    public void launchOrDownload(final Activity activity, final ResultCallback5<Void> callback) {
        if (launchIntent != null && SystemChecks.canResolve(launchIntent)) {
            startGameBox(activity, callback);
        } else {
            new GameCenterUpdater().downloadWithTipRes(activity, targetUrl, false, ResUtils.stringId("m4399_ope_game_box_from_publish"));
        }
    }

    /**
     * Subclass hook, called with false after the intent is started or with true after a web page
     * opens. It is not called on the download branch.
     */
    protected void onDispatched(boolean openHtml) {
    }

    /**
     * Wraps the resource string in ReportParams, the same path setSource(String) takes.
     */
    public GameBoxLauncher setTraceRes(int traceRes) {
        this.externalTrace = new ReportParams().add(ResUtils.getString(traceRes)).build();

        return this;
    }

    public GameBoxLauncher setLandscape(boolean landscape) {
        this.landscape = landscape;

        return this;
    }

    /**
     * The decision runs inside runOnUiThread, so the fields are read when the runnable runs, not
     * when this is called.
     */
    public void openOnUiThread(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (launchIntent != null && SystemChecks.canResolve(launchIntent)) {
                    // Added just before starting, so an intent from any page method carries the
                    // trace. A null trace is put as a null extra.
                    launchIntent.putExtra("intent_external_trace", externalTrace);
                    // The result is ignored here; startGameBox has already toasted any failure.
                    startGameBox(activity, new ResultCallback5<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {

                        }
                    });
                    onDispatched(false);
                } else if (!TextUtils.isEmpty(url)) {
                    // Tool pages always go to the landscape activity, and other pages use the
                    // in-app dialog unless landscape is set. The two landscape cases pass
                    // different orientation keys.
                    if (toolWebView) {
                        LandscapeWebActivity.openLandscape(activity, title, url, "toolHtmlDialogOrientation");
                    } else if (!landscape) {
                        new WebSupportDialog(activity, url, new BaseDialog.DialogBuilder().setTitle(title)).show();
                    } else {
                        LandscapeWebActivity.openLandscape(activity, title, url, "htmlDialogOrientation");
                    }
                    onDispatched(true);
                } else {
                    // With neither a resolvable intent nor a url, downloads from targetUrl and
                    // passes the trace along.
                    new GameCenterUpdater().downloadApk(activity, targetUrl, false, externalTrace);
                }
            }
        });
    }

    public GameBoxLauncher giftDetail(int giftId) {
        launchIntent = giftDetailIntent(giftId);
        return this;
    }

    public static boolean isActionAvailable(String action) {
        return canHandleGameBox(action);
    }

    /**
     * From here on each method only forwards its arguments to a setter or page method above.
     */
    public GameBoxLauncher from(int traceRes) {
        return setTraceRes(traceRes);
    }

    public GameBoxLauncher fromLabel(int traceRes) {
        return setTraceRes(traceRes);
    }

    public GameBoxLauncher withFrom(int traceRes) {
        return setTraceRes(traceRes);
    }

    public GameBoxLauncher withTrace(int traceRes) {
        return setTraceRes(traceRes);
    }

    public GameBoxLauncher setSource(int traceRes) {
        return setTraceRes(traceRes);
    }

    public GameBoxLauncher setSource(String trace) {
        return setReport(new ReportParams().add(trace));
    }

    public GameBoxLauncher report(ReportParams params) {
        return setReport(params);
    }

    public GameBoxLauncher params(ReportParams params) {
        return setReport(params);
    }

    public GameBoxLauncher withParams(ReportParams params) {
        return setReport(params);
    }

    public GameBoxLauncher withTitle(CharSequence title) {
        return setTitle(title);
    }

    public GameBoxLauncher withSource(String url) {
        return setUrl(url);
    }

    public GameBoxLauncher setOption(boolean landscape) {
        return setLandscape(landscape);
    }

    public GameBoxLauncher openCircle() {
        return forumsDetail();
    }

    public GameBoxLauncher openDynamic() {
        return zoneTopic();
    }

    public GameBoxLauncher openWebsite() {
        return gameDetailPage();
    }

    public GameBoxLauncher openStrategy() {
        return strategy();
    }

    public GameBoxLauncher openGift(int giftId) {
        return giftDetail(giftId);
    }

    public GameBoxLauncher openPost(int tid, int fid, String fromPage) {
        return post(tid, fid, fromPage);
    }

    public GameBoxLauncher openTool(int id, String title, String url) {
        return tool(id, title, url);
    }

    public GameBoxLauncher openActivity(int id, String url) {
        return activity(id, url);
    }

    public GameBoxLauncher activityPage(int id, String url) {
        return activity(id, url);
    }

    public GameBoxLauncher withActivity(int id, String url) {
        return activity(id, url);
    }

    public GameBoxLauncher openPostCoupon(String couponTag) {
        return coupon(couponTag);
    }

    public GameBoxLauncher couponId(String couponTag) {
        return coupon(couponTag);
    }

    public GameBoxLauncher withGameId(String couponTag) {
        return coupon(couponTag);
    }

    public GameBoxLauncher setVideo(String gameIconUrl, String videoPath, String videoCoverUrl,
                                    long videoSize, int videoDuration) {
        return publishVideo(gameIconUrl, videoPath, videoCoverUrl, videoSize, videoDuration);
    }

    public void publish(Activity activity, ResultCallback5<Void> callback) {
        launchOrDownload(activity, callback);
    }

    public void show(Activity activity) {
        openOnUiThread(activity);
    }
}
