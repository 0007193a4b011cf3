/*
 * Hooks reporting into the foreground timer. start registers three things: a listener that posts
 * each app state change to the configured action URL, a heartbeat task that posts APP_HEARTBEAT
 * after enough foreground time, and, when the config enables it, a task that periodically asks the
 * server whether the signed-in user's account needs an alert. Each task adds the timer's delta to
 * progress, fires when progress reaches threshold and carries the remainder over. Reports go
 * through reportAction, whose async reply may raise an agreement notice. A static flag lets only
 * the first start call register anything.
 */
package cn.m4399.operate;

import result.Result;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.ForegroundTimer;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;

import org.json.JSONObject;

class AppStateReporter {
    /**
     * Static, so it guards across every instance. It is set once and never reset.
     */
    private static boolean initialized;

    /**
     * Forwards every state change as an action equal to the state's enum name.
     */
    private ForegroundTimer.StateListener stateListener() {
        return new ForegroundTimer.StateListener() {
            @Override
            public void onStateChanged(ForegroundTimer.AppState state) {
                reportAction(state.name());
            }
        };
    }

    /**
     * Counts only foreground time toward heartbeatSecs. Background ticks return before touching
     * progress, so time in the background neither advances nor resets the count.
     */
    private ForegroundTimer.RelativeConditionTask heartbeatTask(int heartbeatSecs) {
        return new ForegroundTimer.RelativeConditionTask(heartbeatSecs) {
            // Wall-clock time of the last sent heartbeat. It is zero until the first beat, which
            // lets the first timing check pass.
            private long lastBeat;

            @Override
            public void onTick(boolean foreground, long millis, long seconds, long delta) {
                if (!foreground) {
                    return;
                }

                progress += delta;
                if (progress >= threshold) {
                    // Subtracting rather than zeroing keeps the overshoot: with threshold 60 and
                    // progress reaching 62, the next cycle starts at 2.
                    progress = progress - this.threshold;
                    long now = System.currentTimeMillis();
                    // Skip beats that come sooner than the configured interval allows
                    if (now - lastBeat >= 1000L * (threshold - 1)) {
                        // Reached only when at least (threshold - 1) seconds of wall time have
                        // passed. For threshold 60 that is 59000 ms, which gives one second of
                        // slack.
                        reportAction("APP_HEARTBEAT");
                        lastBeat = now;
                        Logger.verboseObject("******> My heart beating...");
                    } else {
                        // A too-early beat is dropped and the count restarts from zero, discarding
                        // the carried remainder. The next beat then needs a full interval of
                        // foreground time.
                        progress = 0;
                        Logger.verbose("======> Illegal condition: %s - %s < %s(secs)", now, lastBeat, this.threshold);
                    }
                }
            }
        };
    }

    /**
     * Unlike the heartbeat, this task counts every tick, foreground or not. Once progress reaches
     * intervalSecs it asks the server about the current user's account.
     */
    private ForegroundTimer.RelativeConditionTask abnormalCheckTask(int intervalSecs) {
        return new ForegroundTimer.RelativeConditionTask(intervalSecs) {
            @Override
            public void onTick(boolean foreground, long millis, long seconds, long delta) {
                progress += delta;
                if (progress >= threshold) {
                    progress = progress - this.threshold;

                    final UserModel user = deviceManager().getUser();
                    // With no valid user the interval is used up without a request, and the check
                    // waits a full interval again.
                    if (!user.isValid()) {
                        return;
                    }

                    checkAbnormal(user.state);
                }
            }

            private void checkAbnormal(String state) {
                final String API = "https://m.sdkapi.example/openapiv2/oauth-abnormalCheck.html";
                // Posts the device parameters plus the user's state and the stored login type,
                // which falls back to a fixed default when none is saved. The reply is handled
                // asynchronously.
                HttpRequestBuilder.post()
                        .setUrl(API)
                        .addBodyParams(deviceManager()
                                .getDeviceParams()
                                .with("state", state)
                                .with("source", SharedPrefs.getString("key_login_type", "4399")))
                        .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {

                            @Override
                            public void onResult(Result<HttpResponse2> result) {
                                // Only code 105 leads to UI: a countdown dialog with the server's
                                // content, its button label or the local confirm string, and its
                                // time or 30 when absent. Other codes are ignored.
                                if (result.code() == 105) {
                                    final JSONObject json = result.data().json();
                                    if (json != null) {
                                        CountdownDialog.show(
                                                json.optString("content"),
                                                json.optString("btn_ok", ResUtils.getString(ResUtils.stringId("m4399_action_confirm"))),
                                                json.optInt("time", 30));
                                    }
                                }
                            }
                        });
            }

        };
    }

    private DeviceManager deviceManager() {
        return DeviceManager.getInstance();
    }

    /**
     * Shared by the state listener and the heartbeat task. It adds the action and the current
     * user's state to the device parameters and posts them to the action URL from the init
     * settings.
     */
    private static void reportAction(String action) {
        HashMap<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("action", action);
        params.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequestBuilder.post()
                .setUrl(DeviceManager.getInstance().getInitState().settings.actionUrl)
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class,
                        new ResultCallback5<HttpResponse2>() {

                            @Override
                            public void onResult(Result<HttpResponse2> result) {
                                // Replies without data or JSON are dropped. Otherwise the result
                                // code, msg and buttons go to the agreement notice on the current
                                // activity.
                                if (result.data() == null
                                        || result.data().json() == null) {
                                    return;
                                }

                                AccountFlows.showAgreementNotice(DeviceManager.getInstance().getActivity(),
                                        result.code(),
                                        result.data().json().optString("msg"),
                                        result.data().json().optJSONArray("buttons"));
                            }
                        });
    }

    /**
     * Registers on the shared foreground timer, then starts it. The init state must already be
     * loaded, since its settings supply the heartbeat interval and the abnormal check config. The
     * flag is set before registration, so if setup throws, a later call does not retry.
     */
    void start() {
        if (initialized) {
            return;
        }
        initialized = true;

        AppConfig2 appConfig2 = deviceManager().getInitState();
        ForegroundTimer config = deviceManager().getForegroundTimer();

        config.addStateListener(stateListener());
        config.addTickListener(heartbeatTask(appConfig2.settings.heartbeatSecs));
        AppConfig2.AbnormalCheckConfig abnormalCheck = appConfig2.abnormalCheck;
        // The abnormal check is added only when enabled; the heartbeat is unconditional.
        if (abnormalCheck.enabled) {
            config.addTickListener(abnormalCheckTask(abnormalCheck.intervalSecs));
        }
        config.startNow();
    }
}
