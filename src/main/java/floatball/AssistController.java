/*
 * Drives a floating assist ball for the signed-in user by observing a user-model Observable. A new
 * uid warms up the user-center dialog, resets the one-time prompt flags and registers a
 * connectivity receiver; an empty uid hides the ball and drops the dialog. The ball is an
 * AssistPopup built through AssistPopupFactory, and taps come back through onTriggered to open a
 * UserCenterWebDialog. Boolean showing flags record which overlays are up: markShown hides the
 * ball, and dismissTrigger brings it back only when no other flag still holds it down. Prompts run
 * as a chain: red dot, delay coupon, recommendation bonus, then complaint info.
 */
package floatball;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.GameApi;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.extension.index.InformationCenterDialog;
import cn.m4399.operate.extension.index.UserCenterWebDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.Response;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import result.Result;

public class AssistController implements AssistPopupFactory.OnStateListener, Observer {

    /**
     * Static, so it is shared by every controller instance; createPopup and
     * checkOrientationChanged both overwrite it. The first check reports a change unless the
     * requested orientation also equals -1.
     */
    private static int lastOrientation = -1;

    private AssistPopup popup;
    private ActivityLifecycleAdapter activityCallbacks;
    private NetworkReceiver networkReceiver;
    private String uid;
    private UserCenterWebDialog floatWindow;
    private WeakReference<Activity> activityRef;
    /**
     * Cleared on each new login so the delay-coupon prompt can be shown once per uid.
     */
    private boolean couponChecked = false;
    /**
     * Cleared on each new login; limits the complaint prompt to once per uid.
     */
    private boolean promptShown = false;
    /**
     * The showing flags below are set by markShown and cleared by dismissTrigger; dismissTrigger
     * reads them to decide whether the ball may come back.
     */
    private boolean fvShowing;
    private boolean userCenterShowing;
    private boolean assistHideShowing;
    private boolean recordShowing;
    private boolean accountSwitching;
    /**
     * Stamped when the user-center dialog is cancelled and read on the next showUserCenter; it
     * stays 0 until the first cancel.
     */
    private long openTime;
    /**
     * Set by openUserCenter and cleared by onTriggered; while it is true, onNetworkState shows
     * nothing.
     */
    private boolean userCenterOpened = false;

    /**
     * Registers itself so that update receives every UserModel change from the observable.
     */
    public AssistController(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * Shows the badge only if the red-dot check succeeds and a popup exists by then. The prompt
     * chain starts at once, without waiting for that check.
     */
    private void refreshBall() {
        new RedDotChecker().checkRedDot(new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (null != popup && result.isSuccess()) {
                    popup.setBallVisible(true);
                }
            }
        });
        // Starts the prompt chain: delay coupon, then bonus, then complaint.
        showDelayCouponPrompt();
    }

    /**
     * Fetches a recommendation and shows it once per distinct "time" value, going by
     * FloatBallPrefs.checkPromptOnce.
     */
    private void showBonusPrompt() {
        new RecommendRequest().fetchRecommend(new ResultCallback5<HttpResponse2>() {
            @Override
            public void onResult(Result<HttpResponse2> result) {
                // Runs before the success check, so the complaint prompt is attempted even when
                // the recommendation request fails.
                showCouponPrompt();
                if (!result.isSuccess()) {
                    return;
                }

                final HttpResponse2 response = result.getData();
                boolean promptOnce = new FloatBallPrefs().checkPromptOnce(response.getJson().optString("time"));
                if (null != popup && !promptOnce) {
                    final String url = response.getJson().optString("url");
                    if (!TextUtils.isEmpty(url) && url.contains("#/gift")) {
                        ClickEventReporter.reportEvent(153);
                    }
                    popup.showWithAction(new AssistPopupFactory.PromptBuilder()
                            .setTitle(response.getJson().optString("title"))
                            .setContent(response.getJson().optString("content"))
                            .setHasLink(!TextUtils.isEmpty(url))
                            .setCancelable(true)
                            .build(), new AssistPopupFactory.OnActionListener() {
                        @Override
                        public void onConfirmed() {
                            ClickEventReporter.reportEvent(4);
                            // With enterUc the link opens inside the user center, with video
                            // readiness cleared first; otherwise the raw url goes to an
                            // ACTION_VIEW intent in whatever activity is current.
                            if (response.getJson().optBoolean("enterUc")) {
                                if (null != floatWindow) {
                                    floatWindow.setVideoReady(false);
                                }
                                showUserCenter(url);
                                if (url.contains("#/gift")) {
                                    ClickEventReporter.reportEvent(152);
                                }
                            } else {
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(response.getJson().optString("url")));
                                Activity activity = getActivity();
                                if (null != activity) {
                                    activity.startActivity(i);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 检测投诉接口返回消息是否是最新，然后显示
     */
    private void showCouponPrompt() {
        new GameApi().fetchComplaintInfo(new ResultCallback5<HttpResponse2>() {
            @Override
            public void onResult(Result<HttpResponse2> result) {
                if (null != popup && result.isSuccess()) {

                    // The id is captured so that showComplaintList can save it once the user has
                    // opened the list.
                    final String id = result.getData().getJson().optString("id");
                    // 若首次展示或者收到的不是最新消息则更新并展示提示
                    if (!promptShown && !new FloatBallPrefs().isLatestMsg(id)) {
                        String msg = ResUtils.getString(ResUtils.getResId("m4399_ope_fab_msg_prompt"));
                        popup.showWithAction(new AssistPopupFactory.PromptBuilder()
                                .setContent(msg)
                                .setHasLink(true)
                                .setCancelable(true)
                                .build(), new AssistPopupFactory.OnActionListener() {
                            @Override
                            public void onConfirmed() {
                                ClickEventReporter.reportEvent(3);
                                showComplaintList(id);
                            }
                        });
                        // The badge goes up together with the prompt; promptShown keeps the prompt
                        // from repeating until the next login.
                        popup.setBallVisible(true);
                        promptShown = true;
                    } else {
                        // 未点击过消息则显示
                        if(new FloatBallPrefs().isNotClicked()) {
                            popup.setBallVisible(true);
                        }
                    }
                }
            }
        });
    }

    private DeviceManager provider() {
        return DeviceManager.getInstance();
    }

    /**
     * Dismisses the dialog, clears its page and drops the reference, so the next showUserCenter
     * builds a fresh dialog. It clears both dialog flags without calling resumeAssist.
     */
    private void dismissFloat() {
        if (null != floatWindow) {
            floatWindow.dismiss();
            floatWindow.clearPage();
            floatWindow = null;
        }
        fvShowing = false;
        userCenterShowing = false;
    }

    /**
     * The popup forwards onHide taps only after this binds the listener, so the ball opens nothing
     * until the warm-up finishes.
     */
    private void bindPopupCallback() {
        if (null != popup) {
            popup.setCallback(this);
        }
    }

    /**
     * Brings the ball back only when it is not already visible, the assist is enabled and the
     * activity is alive. An existing popup is re-shown and its visibility span closed; otherwise a
     * new popup is created.
     */
    private void resumeAssist() {
        if (!isBallShown() && provider().getInitState().assistConfig.enabled && SystemChecks.isAlive(getActivity())) {
            if (null != popup) {
                popup.showViews();
                popup.onVisibilityChanged(false, false);
            } else {
                createPopup();
            }
        }
    }

    /**
     * Both registrations go on the Application so they outlive the activity that made them. They
     * are undone when any activity whose class name matches the current one is destroyed.
     */
    private void registerReceivers() {
        if (provider().getInitState().assistConfig.enabled && provider().getUser().isValid()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new NetworkReceiver();
            getActivity().getApplication().registerReceiver(networkReceiver, intentFilter);
            getActivity().getApplication().registerActivityLifecycleCallbacks(
                    activityCallbacks = new ActivityLifecycleAdapter() {
                        @Override
                        public void onActivityDestroyed(Activity activity1) {
                            super.onActivityDestroyed(activity1);
                            // The networkReceiver null check makes the teardown run only once;
                            // later destroy events for a matching class skip it.
                            if (activity1.getClass().getName().equals(getActivity().getClass().getName())
                                    && null != networkReceiver) {
                                activity1.getApplication().unregisterReceiver(networkReceiver);
                                activity1.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
                                networkReceiver = null;
                            }
                        }
                    });
        }
    }

    /**
     * Opens the information center at the fetched URL, then records the click and the message id
     * so the same message is not prompted again, and hides the badge. On failure it only shows a
     * toast.
     */
    private void showComplaintList(final String id) {
        new GameApi().fetchGameUrl("complaintList", new ResultCallback5<HttpResponse2>() {
            @Override
            public void onResult(Result<HttpResponse2> result) {
                if (result.isSuccess()) {
                    new InformationCenterDialog(getActivity(),
                            ResUtils.getString(ResUtils.getResId("m4399_ope_uc_information_center")),
                            result.getData().getJson().optString("url")).show();
                    new FloatBallPrefs().markClicked();
                    // 点击后保存最新消息的id
                    new FloatBallPrefs().saveNewMsg(id);
                    popup.setBallVisible(false);
                } else {
                    UiHelper.showToast(ResUtils.getResId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    /**
     * Warm-up: after 100 ms it builds the user-center dialog on the entry URL with an invisible
     * decor view and shows it. After another 100 ms it dismisses it, makes it visible again and
     * binds the callback. This leaves floatWindow set, so showUserCenter can reuse it while it is
     * still on the entry URL.
     */
    private synchronized void showFloatDelayed(final boolean hideEntry) {
        if (provider().getInitState().assistConfig.enabled && provider().getUser().isValid()) {
            // When BuildInfo.isOnline is false the warm-up is skipped. The callback is bound
            // directly unless hideEntry is set, which the network receiver passes so that a
            // reconnect does not bind it.
            if (!BuildInfo.isOnline()) {
                if (!hideEntry) {
                    bindPopupCallback();
                }
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatWindow = new UserCenterWebDialog(getActivity(), provider().getInitState().assistConfig.entryUrl,
                            "", true,
                            checkOrientationChanged());
                    try {
                        floatWindow.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                        floatWindow.show();
                    } catch (Throwable ignore) {
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SystemChecks.isAlive(getActivity()) && null != floatWindow) {
                                try {
                                    floatWindow.dismiss();
                                    floatWindow.getWindow().getDecorView().setVisibility(View.VISIBLE);
                                    bindPopupCallback();
                                } catch (Throwable ignore) {
                                }
                            }
                        }
                    }, 100);
                }
            }, 100);
        }
    }

    /**
     * Shows the drag-to-close hint only when FloatBallPrefs reports the first creation.
     */
    private void showCloseHint() {
        if (new FloatBallPrefs().checkFirstCreate()) {
            popup.show(new AssistPopupFactory.PromptBuilder()
                    .setTitle(ResUtils.getString(ResUtils.getResId("m4399_ope_fab_close_prompt")))
                    .setContent(ResUtils.getString(ResUtils.getResId("m4399_ope_fab_close_prompt_content"))).build());
        }
    }

    /**
     * Reuses the warmed-up dialog only if the orientation is unchanged and the dialog is still on
     * its entry URL; otherwise it builds a new one for url. After an orientation change the old
     * reference is dropped without a dismiss.
     */
    private synchronized void showUserCenter(String url) {
        boolean orientationChanged = checkOrientationChanged();
        if (orientationChanged) {
            floatWindow = null;
        }

        if (null == floatWindow) {
            floatWindow = new UserCenterWebDialog(getActivity(), url, "", false, orientationChanged);
        } else if (!floatWindow.isOnEntryUrl()) {
            floatWindow.dismiss();
            floatWindow.clearPage();
            floatWindow = null;
            floatWindow = new UserCenterWebDialog(getActivity(), url, "", false, orientationChanged);
        }
        // A dialog that is already showing is dismissed and shown again by the show call below.
        if (floatWindow.isShowing()) {
            floatWindow.dismiss();
        }
        floatWindow.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling stamps the time and releases the USER_CENTER hold, so the ball can
                // return once no other overlay holds it.
                openTime = System.currentTimeMillis();
                dismissTrigger(Trigger.USER_CENTER);
            }
        });
        floatWindow.setFirstOpen(false);
        floatWindow.show();
        // Hides the ball and badge while the dialog is open and arms the popup's visible-time
        // reporting.
        if (null != popup) {
            popup.setBallVisible(false);
            markShown(Trigger.USER_CENTER);
            popup.setTimingEnabled();
        }

        // openTime is still 0 until the first cancel, so the duration report (time since that
        // cancel) is only sent on later opens.
        if (openTime > 800) {
            JSONObject value = new JSONObject();
            try {
                value.put("duration", String.valueOf(System.currentTimeMillis() - openTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClickEventReporter.reportClickEvent(97, value.toString());
        }
    }

    /**
     * Rebuilds the popup from scratch, releasing any previous one first. Any exception is reported
     * under "operate.popwindow.create" instead of being thrown.
     */
    private void createPopup() {
        try {
            if (!provider().getInitState().assistConfig.enabled || !SystemChecks.isAlive(getActivity())) {
                return;
            }
            if (null != popup) {
                popup.release();
            }
            // xOffset carries the ordinal of the saved position and yOffset the logo style index;
            // AssistPopup reads them as direction and icon style.
            AssistPopupFactory.PopupBuilder builder = AssistPopupFactory.create(getActivity())
                    .setXOffset(SessionManager.getInstance().getProvider().getPopWinPosition().ordinal())
                    .setYOffset(SessionManager.getInstance().getProvider().getPopLogoStyleIndex());
            popup = new AssistPopup(builder);
            // While FV or the hide dialog is up the ball is built but not attached; later calls to
            // it then do nothing, because isReady is false.
            if (!fvShowing && !assistHideShowing) {
                popup.init();
            }
            showCloseHint();
            refreshBall();
            // Records the orientation so later checkOrientationChanged calls compare against the
            // orientation the popup was created in.
            lastOrientation = getActivity().getRequestedOrientation();
        } catch (Exception e) {
            new ErrorReport().setAction("operate.popwindow.create").setError(e).send();
            e.printStackTrace();
        }
    }

    /**
     * activityRef is never set in this class, so this returns the provider's activity; the result
     * can be null.
     */
    public Activity getActivity() {
        if (null == activityRef) {
            return provider().getActivity();
        } else {
            return activityRef.get();
        }
    }

    /**
     * Reflects the static HideDialog lock, not this popup's own state.
     */
    public boolean isPanelShown() {
        return null != popup && popup.isLocked();
    }

    public boolean isPortrait() {
        return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean isBallShown() {
        return null != popup && popup.isVisible();
    }

    /**
     * Reached from AssistPopup.handleTouch hits. It does nothing unless the ball is visible, and
     * it marks the user center as opened so network callbacks stay quiet.
     */
    public void openUserCenter() {
        if (!isBallShown()) {
            return;
        }
        userCenterOpened = true;
        ClickEventReporter.reportEvent(5);
        showUserCenter(provider().getInitState().assistConfig.entryUrl);
    }

    /**
     * Has a side effect: on a change it stores the new orientation and reruns the warm-up with the
     * entry bound.
     */
    public boolean checkOrientationChanged() {
        boolean changed = false;
        int ori = getActivity().getRequestedOrientation();
        if (lastOrientation != ori) {
            lastOrientation = ori;
            changed = true;
            showFloatDelayed(false);
        }
        return changed;
    }

    /**
     * Sets counting, so the next hide that opens the user center adds to the running total instead
     * of sending the report.
     */
    public void pausePopup() {
        if (null != popup) {
            popup.markPaused();
        }
    }

    public void hidePopup() {
        if (null != popup) {
            popup.setMenuVisible(false);
        }
    }

    /**
     * Called from AssistPopup.onHide. It clears userCenterOpened, so network prompts may show
     * again, and records the click before opening the entry URL.
     */
    @Override
    public void onTriggered() {
        userCenterOpened = false;
        new FloatBallPrefs().markClicked();
        ClickEventReporter.reportEvent(5);
        showUserCenter(provider().getInitState().assistConfig.entryUrl);
    }

    public void onTouch(MotionEvent event) {
        if (null != popup) {
            popup.handleTouch(event);
        }
    }

    /**
     * ANTI and CENTER_SET_HIDE have no flag of their own; CENTER_SET_HIDE shares assistHideShowing
     * with ASSIST_HIDE_DIALOG.
     */
    public enum Trigger {
        ANTI,
        FV,
        USER_CENTER,
        ASSIST_HIDE_DIALOG,
        RECORD,
        CENTER_SET_HIDE,
        ACCOUNT_SWITCH
    }

    /**
     * Sets the trigger's flag and hides the ball. The two hide-dialog triggers call hide(true),
     * which also saves the position and starts the gravity detector; the rest call hide(false).
     */
    public void markShown(Trigger trigger) {
        switch (trigger) {
            case FV:
                fvShowing = true;
                if (popup != null) {
                    popup.hide(false);
                }
                break;
            case USER_CENTER:
                userCenterShowing = true;
                if (popup != null) {
                    popup.hide(false);
                }
                break;
            case ASSIST_HIDE_DIALOG:
            case CENTER_SET_HIDE:
                assistHideShowing = true;
                if (popup != null) {
                    popup.hide(true);
                }
                if(trigger == Trigger.ASSIST_HIDE_DIALOG)
                    ClickEventReporter.reportEvent(2);
                break;
            case RECORD:
                recordShowing = true;
                if (popup != null) {
                    popup.hide(false);
                }
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = true;
                if (popup != null) {
                    popup.hide(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the trigger's flag and calls resumeAssist only when no other listed flag still holds
     * the ball. Example: with FV and the user center both up, dismissing USER_CENTER returns early
     * because fvShowing is true; dismissing FV afterwards reaches resumeAssist. When not logged
     * in, only RECORD clears its flag.
     */
    public void dismissTrigger(Trigger trigger) {
        if (DeviceManager.getInstance().isLoggedIn()) {
            switch (trigger) {
                case FV:
                    fvShowing = false;
                    if (userCenterShowing || assistHideShowing || recordShowing) {
                        return;
                    }
                    break;
                case USER_CENTER:
                    userCenterShowing = false;
                    if (fvShowing || assistHideShowing || recordShowing || accountSwitching) {
                        return;
                    }
                    break;
                case ASSIST_HIDE_DIALOG:
                    assistHideShowing = false;
                    if (fvShowing || userCenterShowing || recordShowing) {
                        return;
                    }
                    // The hide dialog uses popup.restore instead of resumeAssist, so the ball
                    // comes back at its saved position.
                    if (null != popup) {
                        popup.restore();
                        return;
                    }
                    return;
                case RECORD:
                    recordShowing = false;
                    if (fvShowing || userCenterShowing || assistHideShowing) {
                        return;
                    }
                    break;
                case ACCOUNT_SWITCH:
                    accountSwitching = false;
                    if (assistHideShowing) {
                        return;
                    }
                    break;
                case ANTI:
                    if (assistHideShowing) {
                        return;
                    }

                    // 防沉迷取消时判断栈顶Activity，如果是RechargeActivity
                    // 则不应显示助手
                    ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    ComponentName name = am.getRunningTasks(1).get(0).topActivity;
                    if(name.getClassName().equals("cn.m4399.operate.recharge.RechargeActivity")) {
                        return;
                    }

                    if (popup != null) {
                        popup.setMenuVisible(true);
                    }
                    break;
                // CENTER_SET_HIDE lands here and returns without clearing assistHideShowing;
                // setSphereState undoes that hide through ASSIST_HIDE_DIALOG.
                default:
                    return;
            }
            resumeAssist();
        } else if(trigger == Trigger.RECORD) {
            recordShowing = false;
        }
    }

    /**
     * Ignored with no popup or after openUserCenter. true resets the bubble; false starts the
     * recommendation prompt, which is what AssistPopup.onClick sends through the network switch.
     */
    public void onNetworkState(boolean connected) {
        if (null != popup && !userCenterOpened) {
            if (connected) {
                popup.showDetail();
            } else {
                showBonusPrompt();
            }
        }
    }

    /**
     * Reruns the warm-up on connectivity changes, but only when there is no dialog, or it is
     * hidden and off its entry URL.
     */
    private class NetworkReceiver extends BroadcastReceiver {

        private boolean connected;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && BuildInfo.isOnline()) {
                if (null == floatWindow || (!floatWindow.isShowing() && !floatWindow.isOnEntryUrl())) {
                    // 忽略注册后收到的第一次广播
                    if (!connected) {
                        connected = true;
                    } else {
                        showFloatDelayed(true);
                    }
                }
            }
        }
    }

    /**
     * A missing "assist_switch" key keeps the current value; nothing changes when there is no init
     * state.
     */
    public void updateAssistSwitch(JSONObject json) {
        if (null != provider().getInitState()) {
            provider().getInitState().assistConfig.enabled = json.optBoolean("assist_switch",
                    provider().getInitState().assistConfig.enabled);
        }
    }

    /**
     * The user center's "show the ball" setting: off hides the ball now and on later starts; on
     * clears the hide, and the ball comes back when the user center closes.
     */
    public void setSphereState(boolean show, String direction) {
        HideDialog.setHideOnStart(!show);
        if (show) {
            // Clears assistHideShowing and restores the ball if no FV, user-center or record
            // overlay still holds it.
            dismissTrigger(Trigger.ASSIST_HIDE_DIALOG);
        }
    }

    /**
     * Shown means the hide-on-start preference is off.
     */
    public boolean isSphereShown() {
        return !HideDialog.isHideOnStartEnabled();
    }

    /**
     * true locks the popup, which also stops its gravity detector; the message is shown as a toast
     * either way.
     */
    public void showMessage(boolean turningOnWifi, String message) {
        if (null != popup) {
            popup.setLocked(turningOnWifi);
        }
        UiHelper.showToastText(message);
    }

    /**
     * On a code-200 reply, and once per login, shows the delay-coupon prompt; confirming opens the
     * coupon URL in a new dialog. The bonus prompt follows in every case except the early return
     * when there is no popup.
     */
    private void showDelayCouponPrompt() {
        provider().getCouponDelayManager().requestDelayCoupon(new ResultCallback5<Response>() {
            @Override
            public void onResult(Result<Response> result) {
                Response response = result.getData();
                if (null != response && null != response.toJson()
                        && response.toJson().optInt("code", 0) == 200) {
                    if (!couponChecked) {
                        couponChecked = true;
                        int time = provider().getCouponDelayManager().getDelaySeconds();
                        if (null == popup) {
                            return;
                        }
                        // Whole minutes with a floor of 1: 150 s gives 2, 90 s gives 1 and 30 s
                        // gives 0, raised to 1. A time of 0 uses the "received" text instead.
                        int minutes = time / 60 == 0 ? 1 : time / 60;
                        String textMsg = time == 0 ? ResUtils.getString(ResUtils.getResId("m4399_ope_fab_delay_coupon_receive"))
                                : ResUtils.getFormattedString(ResUtils.getResId("m4399_ope_fab_delay_prompt"), minutes);
                        popup.showWithAction(new AssistPopupFactory.PromptBuilder()
                                .setContent(textMsg)
                                .setHasLink(true)
                                .build(), new AssistPopupFactory.OnActionListener() {
                            @Override
                            public void onConfirmed() {
                                new UserCenterWebDialog(getActivity(), provider().getInitState().couponConfig.url,
                                        "", false, checkOrientationChanged())
                                        .show();
                            }
                        });
                    }
                }
                showBonusPrompt();
            }
        });
    }

    /**
     * Only UserModel arguments are handled. The first non-empty uid after none counts as a login,
     * and a different non-empty uid only swaps the stored uid. An empty uid counts as a logout:
     * the ball is hidden under ACCOUNT_SWITCH and the dialog dropped.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (!(arg instanceof UserModel)) {
            return;
        }
        UserModel userState = (UserModel) arg;
        if (!TextUtils.isEmpty(userState.uid)) {
            if (null == uid) {
                uid = userState.uid;
                // The ACCOUNT_SWITCH hold is released before the warm-up, so the ball may come
                // back unless the hide dialog still holds it.
                dismissTrigger(Trigger.ACCOUNT_SWITCH);
                showFloatDelayed(false);
                couponChecked = false;
                promptShown = false;
                registerReceivers();
            } else if (!TextUtils.equals(userState.uid, uid)) {
                if (null != floatWindow) {
                    floatWindow.setVideoReady(false);
                }
                uid = userState.uid;
            }
        } else {
            markShown(Trigger.ACCOUNT_SWITCH);
            uid = null;
            dismissFloat();
        }
        // Every update ends by making the ball non-draggable.
        if (null != popup) {
            popup.setMenuVisible(false);
        }
    }
}
