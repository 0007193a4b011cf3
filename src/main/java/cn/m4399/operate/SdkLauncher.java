/*
 * Starts face verification through FaceVerifyManager, optionally after first initialising it with
 * a client built from an SDK key.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

public class SdkLauncher {
    public static void launch(Activity activity, PageRequest request, ResultCallback2 callback) {
        FaceVerifyManager.getInstance().start(activity, request, callback);
    }

    public static void launchWithStat(Activity activity, String sdkKey, String domain, String sessionId, ResultCallback2 callback) {
        // init runs before start and receives the application context rather than the activity.
        sendStat(activity.getApplicationContext(), new FvClient(sdkKey, "2"));
        launch(activity, new PageRequest(domain, sessionId), callback);
    }

    public static void sendStat(Context context, FvClient client) {
        FaceVerifyManager.getInstance().init(context, client, null);
    }
}
