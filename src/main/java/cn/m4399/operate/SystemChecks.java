package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class SystemChecks {

    public static boolean isAlive(Activity activity) {
        // null counts as not alive. Only isFinishing is checked.
        return activity != null && !activity.isFinishing();
    }

    /**
     * Check the context is an activity which is not finishing.
     *
     * @param context A context
     * @return true if the context is an activity that is not finishing, false otherwise.
     */
    public static boolean isContextAlive(Context context) {
        // null and non-activity contexts, including the application context, always give false.
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return false;
    }

    /**
     * Whether there is an activity that can handle the given intent or not.
     *
     * @param intent An intent
     * @return true if an activity can handle it, otherwise false.
     */
    public static boolean canResolve(Intent intent) {
        // Resolves against this app's package manager. intent must be non-null.
        return intent.resolveActivity(AppContext.getContext().getPackageManager()) != null;
    }

    public static boolean canHandle(String action, String targetPkgName) {
        // An empty or null action gives false without querying. A null targetPkgName leaves the
        // intent implicit.
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.setPackage(targetPkgName);
            return canResolve(intent);
        }
        return false;
    }

    public static boolean isGameCenterInstalled() {
        return isPackageInstalled("com.m4399.gamecenter");
    }

    public static boolean isPackageInstalled(String targetPkgName) {
        // Installed means the ApplicationInfo lookup returned non-null.
        return AppUtils.findApplicationInfo(targetPkgName) != null;
    }

    /**
     * Check network is available
     *
     * @return true if network is available
     */
    public static boolean isNetworkAvailable() {
        final Context context = AppContext.getContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Checks isAvailable only, not whether the network is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    public static boolean isQqInstalled() {
        return isPackageInstalled("com.tencent.mobileqq");
    }

    public static boolean isWeChatInstalled() {
        return isPackageInstalled("com.tencent.mm");
    }
}
