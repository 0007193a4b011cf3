/*
 * Prepares an update check on a background thread. It finds the installed APK, picks a working
 * directory for update files, hashes the APK with MD5 and passes all three to
 * UpgradeChecker.fetchUpgrade. The callback gets onStart on the UI thread before the work.
 * Afterwards it gets onError with the result's code, message and data, whether the check succeeded
 * or not.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BaseModel;
import cn.m4399.operate.FileChecker;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ProgressCallback;
import cn.m4399.operate.ResUtils;

import java.io.File;

import result.Result;

/**
 * 准备检查更新
 * <p>
 * <p>获取最合适的更新 APK 构建目录。</p>
 */
class PrepareUpdateTask extends AsyncTask<Void, Void, Result<UpgradeModel>> {

    /**
     * Receives both the start notice and the final result.
     */
    private final ProgressCallback<BaseModel> callback;

    PrepareUpdateTask(ProgressCallback<BaseModel> callback) {
        this.callback = callback;
    }

    /**
     * Null when AppUtils gives no ApplicationInfo, which doInBackground turns into error code 3.
     */
    private String getApkPath() {
        ApplicationInfo info = AppUtils.getAppInfo();
        if (info != null) return info.sourceDir;
        return null;
    }

    /**
     * 找出优先存放更新包的存储空间。
     * <p>
     * 有外部存储，并且剩余空间是当前 APK 的1.5倍以上。使用扩展存储，否则使用内部存储。
     *
     * @return 存放更新包的目录
     */
    private String chooseWorkDir(String apk) {
        String cacheDirName = AppContext.getInstance().upgradeDirName;
        Context context = AppContext.getContext();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cacheDir = context.getExternalFilesDir(null);
            if (cacheDir != null && cacheDir.exists()) {
                @SuppressWarnings("deprecation") StatFs fs = new StatFs(cacheDir.getPath());
                // Both sizes are in whole MiB, truncated by the shifts. With 4096-byte blocks and
                // 2,048,000 free blocks, availableSize is 2000 * 4 = 8000. A 60 MiB APK needs more
                // than 90, so external storage is chosen.
                long needSpace = new File(apk).length() >> 20;
                @SuppressWarnings("deprecation") double availableSize = (fs.getAvailableBlocks() >> 10) *
                        (fs.getBlockSize() >> 10);
                if (availableSize > needSpace * 1.5) {
                    // The external directory is returned as is, without the clearing done for
                    // internal storage.
                    return cacheDir.getAbsolutePath() + File.separator + cacheDirName;
                }
            }
        }
        // Reached when external storage is not mounted, its files dir is missing, or free space is
        // not above 1.5 times the APK size.
        String path = context.getCacheDir().getAbsolutePath() + File.separator + cacheDirName;
        // Start from an empty directory in internal storage.
        FileUtils.deleteRecursively(path);
        FileUtils.mkdirs(path);
        return path;
    }

    @Override
    protected Result<UpgradeModel> doInBackground(Void... params) {
        String apk = getApkPath();
        // No working directory is chosen or hashed when the source APK path is unknown.
        if (apk == null)
            return new Result<>(3, false, ResUtils.getStringId("m4399_ope_upd_check_source_error"));

        String workingDir = chooseWorkDir(apk);
        return UpgradeChecker.fetchUpgrade(apk, FileChecker.md5(new File(apk)), workingDir);
    }

    @Override
    protected void onPostExecute(Result<UpgradeModel> result) {
        // All outcomes go through onError, so the receiver must tell success from failure by the
        // code.
        callback.onError(result.getCode(), result.getMessage(), result.getData());
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }
}
