/*
 * Downloads and installs the game-center app using update info kept in one static field that every
 * instance shares. initFromJson must run first, because each download method returns without
 * effect until that info is stored. Each download method takes the cached task for the stored
 * download URL and tags it with the game-center package. It then hands the task to startDownload,
 * which shows a toast, starts the installer or opens a download dialog, depending on the task's
 * status. resolveRedirect can run in the background and replace the stored download URL with the
 * target of its HTTP redirect.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.HttpRequestBuilder;

public class GameCenterUpdater {
    private static UpdateInfo updateInfo;

    public void downloadWithTipRes(Activity activity, String customUrl, final boolean force, int resId) {
        if (updateInfo == null) {
            return;
        }
        // The extra report string is built from the text of the given string resource.
        String extra = new ReportParams().put(ResUtils.stringOf(resId)).build();
        DownloadTask app = DownloadTracker.getTask(updateInfo.downloadUrl);
        app.setPkgName("com.m4399.gamecenter");
        startDownload(activity, app, customUrl, force, extra);
    }

    public void downloadApk(final Activity activity, final String customUrl, final boolean force, final String extra) {
        if (updateInfo == null) {
            return;
        }
        DownloadTask app = DownloadTracker.getTask(updateInfo.downloadUrl);
        app.setPkgName("com.m4399.gamecenter");
        startDownload(activity, app, customUrl, force, extra);
    }

    private void startDownload(Activity activity, DownloadTask task, String customUrl, final boolean force, final String extra) {
        // The custom URL is written into the shared update info before the tracker runs, replacing
        // whatever an earlier call left there.
        updateInfo.download.customUrl = customUrl;
        new DownloadTracker() {
            @Override
            protected void showDownloadToast(DownloadTask app) {
                DownloadTask cachedApp = DownloadTracker.getTask(app.getUrl());
                // The status comes from the task cached for the URL, with force passed through:
                // status 2 only shows the running toast, status 8 checks the file on disk, and
                // every other status opens the download dialog.
                int downloadResult = cachedApp.getStatus(force);
                switch (downloadResult) {
                    case 2:
                        UiHelper.showToast(ResUtils.string("m4399_download_toast_running"));
                        break;
                    case 8:
                        // 文件存在则提示重新安装
                        File file = new File(app.getFilePath());
                        if (file.exists()) {
                            // Whether the installer could be started picks the toast: the success
                            // text if it started, otherwise the open-file text.
                            boolean intent = AppUtils.startInstallActivity(app.getFilePath());
                            String toast = intent ? "m4399_download_toast_success" : "m4399_download_toast_open_file";
                            UiHelper.showToast(ResUtils.string(toast));
                        } else {
                            new DownloadDialog(activity, app, force, extra).show();
                        }
                        break;
                    default:
                        new DownloadDialog(activity, app, force, extra).show();
                        break;
                }
            }
        }.showToastForUrl(task.getUrl());
    }

    public static UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void downloadLatest(Activity activity, boolean force, int resId) {
        if (updateInfo == null) {
            return;
        }
        String extra = new ReportParams().put(ResUtils.stringOf(resId)).build();
        // Like downloadApk, this does nothing until initFromJson has stored update info.
        downloadApk(activity, updateInfo.latestUrl, force, extra);
    }

    public void initFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        updateInfo = new UpdateInfo();
        updateInfo.parse(jsonObject);
    }

    public void resolveRedirect() {
        if (!TextUtils.isEmpty(updateInfo.downloadUrl)) {
            // An empty download URL is skipped, and the lookup runs on the shared AsyncTask thread
            // pool rather than the serial executor.
            new RedirectResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateInfo.downloadUrl);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RedirectResolver extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                HttpURLConnection conn = HttpMethod.HEAD.openConnection(HttpRequestBuilder.head().setUrl(strings[0]));
                conn.setInstanceFollowRedirects(false);
                String newUrl = conn.getHeaderField("Location");
                // A missing or empty Location header keeps the original URL, so a link that does
                // not redirect resolves to itself.
                newUrl = TextUtils.isEmpty(newUrl) ? strings[0] : newUrl;
                strings[0] = newUrl;
                return newUrl;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Keep the current url when the redirect could not be resolved
            if (TextUtils.isEmpty(s)) {
                return;
            }
            if (!s.startsWith("http://") && !s.startsWith("https://")) {
                s = "https://" + s;
            }
            updateInfo.downloadUrl = s;
        }
    }
}
