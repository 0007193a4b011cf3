/*
 * Tracks downloads and chooses the toast to show when a download is requested, usually from a
 * WebView through DownloadListener. Tasks live in the static TASKS map, keyed by URL. A completion
 * receiver refreshes the status and local file of every task in that map from DownloadManager.
 * showDownloadToast then reads a task's status and either reports it, opens the installer, or
 * starts or restarts the download. registerCompleteReceiver must be called before completions can
 * update any task.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadTracker implements DownloadListener {

    /**
     * Shared by the lookups, the receiver and showDownloadToast; LinkedHashMap keeps insertion
     * order, so the receiver visits tasks in the order they were added.
     */
    static final Map<String, DownloadTask> TASKS = new LinkedHashMap<>();

    /**
     * Returns the task stored under key, or a fresh DownloadTask for that key that is not put into
     * TASKS.
     */
    public static DownloadTask getTask(String key) {
        DownloadTask remains = TASKS.get(key);
        return null != remains ? remains : new DownloadTask(key);
    }

    /**
     * Same lookup as getTask, but a newly built task also gets urlKey through setPkgName; an
     * existing task is returned unchanged and urlKey is ignored.
     */
    public static DownloadTask getOrCreateTask(String url, String urlKey) {
        DownloadTask task = TASKS.get(url);
        if (null != task) {
            return task;
        }

        task = new DownloadTask(url);
        task.setPkgName(urlKey);
        return task;
    }

    public static void registerCompleteReceiver(Context context) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        Context appContext = context.getApplicationContext();
        // Registered on the application context, so the receiver is not tied to the lifetime of
        // the caller's Activity.
        appContext.registerReceiver(new DownloadCompleteReceiver(), filter);
    }

    private static class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager manager = (DownloadManager) context.getSystemService(
                    Context.DOWNLOAD_SERVICE);
            // One completion broadcast refreshes every tracked task, not only the one that
            // finished, by querying each task's requestId.
            for (Map.Entry<String, DownloadTask> e : TASKS.entrySet()) {
                DownloadTask task = e.getValue();
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(task.requestId);
                Cursor cursor = manager.query(query);
                if (cursor.moveToFirst()) {
                    task.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String localFile = null;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (null != uri) {
                            localFile = Uri.parse(uri).getPath();
                        }
                    } else {
                        localFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (null != localFile) {
                        task.filePath = localFile;
                        // Keeps the text after the last '/', e.g. "/sdcard/Download/a.apk" gives
                        // "a.apk"; with no '/' lastIndexOf is -1 and the whole path is kept.
                        task.fileName = localFile.substring(localFile.lastIndexOf('/') + 1);
                    }
                    Logger.verbose("Receive download completed: %s", task);
                }
                cursor.close();
            }
        }
    }

    protected void showDownloadToast(final DownloadTask task) {
        int toast;
        // Prefers the tracked task for this URL, so its refreshed status decides the case; the
        // passed task is used only when none is tracked.
        DownloadTask remains = null != TASKS.get(task.url) ? TASKS.get(task.url) : task;
        switch(remains.queryStatus()) {
            // A status of 0 maps to the already-installed toast.
            case 0:
                toast = ResUtils.stringId("m4399_download_toast_install_already");
                break;
            case DownloadManager.STATUS_RUNNING:
                toast = ResUtils.stringId("m4399_download_toast_running");
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // A successful status is not enough: if the file has since been deleted, the
                // download is started again instead of opening the installer.
                if (!new File(task.filePath).exists()) {
                    // Restart task
                    UiHelper.showToast(ResUtils.stringId("m4399_download_toast_pending"));
                    task.start();
                    return;
                }
                // Falls back to the open-file toast when the install screen could not be started.
                toast = AppUtils.startInstallActivity(task.filePath)
                        ? ResUtils.stringId("m4399_download_toast_success")
                        : ResUtils.stringId("m4399_download_toast_open_file");
                break;
            // Any other status, such as pending, paused or failed, starts the download and shows
            // the pending toast.
            default:
                toast = ResUtils.stringId("m4399_download_toast_pending");
                task.start();
                break;
        }
        UiHelper.showToast(toast);
    }

    public void showToastForUrl(String url) {
        DownloadTask task = new DownloadTask(url);
        showDownloadToast(task);
    }

    public void showToastForFile(String url, String filepath) {
        DownloadTask task = new DownloadTask(url);
        task.setPkgName(filepath);
        showDownloadToast(task);
    }

    /**
     * WebView download callback; only the URL is used, and the other arguments are ignored.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype,
            long contentLength) {
        showToastForUrl(url);
    }
}
