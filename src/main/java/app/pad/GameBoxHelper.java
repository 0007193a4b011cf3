/*
 * Entry point for the pad verification flow. launchVerify records the game's package name, then
 * either reports success at once when pad verification is not enabled, or opens OperateActivity
 * hosting PadFlowFragment and keeps the callback for that fragment to answer later. The static
 * packageName and callback are shared with GameReporter and PadFlowFragment, so launchVerify must
 * run before anything reads them. The remaining helpers send intents to the game box for login,
 * the game detail page and the purchase check.
 */
package app.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import result.Result;
import app.ui.FragmentLauncher;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;

public class GameBoxHelper {

    static String packageName;
    static ResultCallback5<Void> callback;

    public static void launchVerify(Activity activity, ResultCallback5<Void> answerback) {
        // The game asks the game box about itself, under its own package name.
        packageName = activity.getPackageName();
        if (!isConfigured()) {
            answerback.onResult(Result.SUCCESS);
            return;
        }

        callback = answerback;

        FragmentLauncher.of(activity, OperateActivity.class)
           .fragment(PadFlowFragment.class)
           .start();
    }

    static void openGameDetail(Context context) {
        Intent i = new Intent();
        i.setData(Uri.parse("m4399://gameDetail?package=" + packageName));
        context.startActivity(i);
    }

    static void checkGamePaid(Fragment fragment) {
        Intent i = new Intent();
        i.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        i.putExtra("game_package", packageName);
        if (!SessionManager.getInstance().getProvider().isPortrait()
            && AppUtils.loadGameBoxVersionName().compareTo("6.3.0.37") >= 0) {
            i.putExtra("orientation", 0);
        }
        // Request code 2 is the one PadFlowFragment.onActivityResult handles, and its result extra
        // decides the third step.
        fragment.startActivityForResult(i, 2);
    }

    public static boolean isConfigured() {
        return packageName != null
                && DeviceManager.getInstance().getInitState().padVerify.enabled;
    }

    static void openLogin(Context context) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }
}
