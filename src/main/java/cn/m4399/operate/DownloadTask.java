/*
 * Tracks one download of a URL. start sends the URL to the system DownloadManager when the
 * configured download directory is writable, and otherwise opens it in another app through an
 * ACTION_VIEW intent; it then records the request id and a status and registers the task in
 * DownloadTracker.TASKS under its URL. getStatus and queryStatus derive the status callers see: an
 * installed package named by pkgName gives 0, a stored 8 falls back to 1 when the expected file is
 * gone, and any other stored value is returned unchanged.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.support.network.RequestHeaders;

import java.io.File;

public class DownloadTask {
    final String url;
    /**
     * DownloadManager request id, or -1 when the intent route was used.
     */
    long requestId;
    String filePath;
    String fileName;
    String pkgName;
    int status = 1;

    DownloadTask(String url) {
        this.url = url;
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
        filePath = AppContext.getConfig().getDownloadDir() + File.separator + fileName;
    }

    private static long startByIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
        // -1 marks that no DownloadManager request exists; start turns it into status 1.
        return -1;
    }

    /**
     * Saves under downloadFolder in the app's external files dir, sends the SDK user agent, shows
     * a notification while running and after completion, and allows mobile or Wi-Fi networks. A
     * missing service or any exception while enqueueing falls back to the intent route.
     */
    private static long startDownload(String url, String name) {
        DownloadManager downloader = (DownloadManager) AppContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setDestinationInExternalFilesDir(AppContext.getContext(), File.separator + AppContext.getConfig().downloadFolder + File.separator, name);
        request.setDescription(ResUtils.getString(ResUtils.getStringRes("m4399_download_message_download_dir")));

        // Useragent in download manager.
        request.addRequestHeader("User-Agent", RequestHeaders.userAgent());

        // Visible in download Ui
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        try {
            if (null != downloader) {
                return downloader.enqueue(request);
            } else {
                Logger.verboseObject("DownloadManager invalid, use system intent instead");
                return startByIntent(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.verboseObject("Downloading by DownloadManager failed, use system intent instead");
            return startByIntent(url);
        }
    }

    // Check installation first, download status second, existence of the downloaded file next.
    public int getStatus(boolean withCache) {
        // With withCache true the installed-package check is skipped, so only the stored status
        // and the file's presence count.
        if (!withCache && !TextUtils.isEmpty(pkgName) && AppUtils.isPackageInstalled(pkgName)) {
            return 0;
        }
        int status = this.status;
        if (status == 8) {
            if (null != filePath && new File(filePath).exists()) {
                return 8;
            }
            status = 1;
        }
        return status;
    }

    public void start() {
        requestId = FileUtils.isWritable(AppContext.getConfig().getDownloadDir())
                ? startDownload(url, fileName)
                : startByIntent(url);

        // A real request id gives 2; the intent route gives 1, the same value a fresh task starts
        // with.
        status = requestId == -1 ? 1 : 2;
        DownloadTracker.TASKS.put(url, this);
        Logger.verbose("Download start: %s, %s, %s", url, requestId, fileName);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Gives the same result as getStatus(false), since the installed-package check always runs
     * here.
     */
    public int queryStatus() {
        // By packageName
        if (!TextUtils.isEmpty(pkgName) && AppUtils.isPackageInstalled(pkgName)) {
            return 0;
        }
        int status = this.status;
        // Downloaded, but the file may no longer exist.
        if (status == 8) {
            if (null == filePath || !new File(filePath).exists()) {
                status = 1;
            }
        }

        return status;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filePath + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", status=" + status +
                '}';
    }
}
