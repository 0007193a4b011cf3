package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BaseModel;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.FileDownloadTask;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ProgressCallback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UpdateStats;
import cn.m4399.operate.ResultCallback5;

import java.io.File;

import result.Result;

/**
 * To provide a service to update the game apk.
 */
public class UpgradeController {
    public static void checkUpdate(ProgressCallback<BaseModel> callback) {
        new PrepareUpdateTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchUpdateInfo(final ResultCallback5<UpgradeModel> callback) {
        new UpgradeChecker().checkUpgrade(callback);
    }

    public static void showDialog(UpgradeModel info, DialogInterface.OnDismissListener cancelListener) {
        UpgradeDialogs.showDialog(info, cancelListener);
    }

    public static void downloadUpdate(final UpgradeModel info, final ProgressCallback<Void> callback) {
        // Report event.
        UpdateStats.reportInsideDownload();

        final String targetPath = info.getTargetPath();
        AsyncTask<String, Long, Result<Void>> task = new FileDownloadTask(new ResultCallback4<Void>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onResult(Result<Void> result) {
                // Notify code and message to the caller.
                int code = result.getCode();
                callback.onError(code, result.getMessage(), result.getData());

                // Mark the download as finished on success or interruption.
                if (code == 0 || code == -1) {
                    info.markDownloaded();
                }
            }

            @Override
            public void onProgress(long... progress) {
                callback.onProgress(progress);
            }
        });

        // Check if it has write permission to the directory that will be saved.
        if (!FileUtils.canWrite(targetPath)) {
            // Notify that it's fail if has no write permission.
            callback.onError(3, ResUtils.getString(ResUtils.getStringId("m4399_download_error_io")), null);
            return;
        }

        // Make sure the target directory exists.
        FileUtils.mkdirs(targetPath);

        if (info.isPatchUpgrade()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info.getPatchUrl(), targetPath, info.getPatchMd5());
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info.getApkUrl(), targetPath, info.getApkMd5());
        }
    }

    public static void mergePatch(final UpgradeModel info, final ProgressCallback<Void> callback) {
        UpdateStats.reportInsideInstall();

        if (info.hasLocalApk()) { // If already exists APK, install it immediately.
            callback.onProgress(5); // Means current step.
            if (AppUtils.installApkFile(new File(info.getTargetPath()))) {
                return;
            }
        } else if (info.hasLocalPatch()) {
            TaskMerge mergeTask = new TaskMerge();
            mergeTask.setListener(new ProgressCallback<Void>() {
                @Override
                public void onError(int code, String message, Void data) {
                    callback.onError(code, message, null);
                }

                @Override
                public void onProgress(long... progress) {
                    callback.onProgress(progress);

                    // Mark the current step position: TaskMerge builds and prompts to install.
                    if (progress[0] == 5) {
                        info.prepareApkPath();
                    }
                }

                @Override
                public void onStart() {
                    callback.onStart();
                }
            });
            // Apply patch.
            mergeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    info.getSourceDir(), info.getTargetPath());
            return;
        }

        // Notify that has no files fetched.
        callback.onError(3,
                ResUtils.getString(ResUtils.getStringId("")), null);
    }
}
