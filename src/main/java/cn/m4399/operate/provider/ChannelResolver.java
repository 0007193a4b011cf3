/*
 * Resolves a channel identifier and caches it in shared preferences under "CANAL_IDENTIFIER".
 * resolve does nothing once a non-empty value is saved. Otherwise it first tries the manifest
 * meta-data entry "FTNN_CHANNEL_ID" and saves it straight away. If that is empty too, it starts a
 * background scan of the installed package archive, whose result is saved on the main thread. The
 * static flag stops that scan from being launched more than once per process.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.SharedPrefs;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * It may get the channel value from `AndroidManifest.xml` or the `assets` resources.
 */
class ChannelResolver {
    // Make sure it just be called one time.
    protected static boolean hasRequested = false;

    void resolve() {
        if (TextUtils.isEmpty(readSavedChannel())) {
            String channel = readManifestChannel();
            if (TextUtils.isEmpty(channel)) {
                // The flag is set before the task is launched, so resolve calls made while the
                // scan is still running do not start a second scan.
                if (!hasRequested) {
                    hasRequested = true;
                    new CanalLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                SharedPrefs.saveString("CANAL_IDENTIFIER", channel);
            }
        }
    }

    String readSavedChannel() {
        return SharedPrefs.getString("CANAL_IDENTIFIER", "");
    }

    /**
     * 获取渠道号
     *
     * @return 渠道号. 默认空
     */
    private String readManifestChannel() {
        Context ctx = AppContext.getContext();
        String channelId = "";
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey("FTNN_CHANNEL_ID")) {
                // String.valueOf is needed because meta-data values are not always strings; a
                // numeric value such as 1001 comes back as an Integer and is stored as "1001".
                channelId = String.valueOf(appInfo.metaData.get("FTNN_CHANNEL_ID"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is only printed and the empty default is
            // returned.
            e.printStackTrace();
        }

        return channelId;
    }

    private static class CanalLoadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            try {
                ApplicationInfo info = AppUtils.getAppInfo();
                if (null != info) {
                    ZipFile zip = new ZipFile(info.sourceDir);
                    try {
                        for (Enumeration entries = zip.entries(); entries.hasMoreElements(); ) {
                            ZipEntry e = (ZipEntry) entries.nextElement();
                            String path = e.getName();
                            // Only zero-size directory entries whose path contains "assets/m4399"
                            // qualify. The text between the first '_' and the last '/' becomes the
                            // channel, so "assets/m4399_abc/" yields "abc".
                            if (e.isDirectory() && e.getSize() == 0 && path.contains("assets/m4399")) {
                                path = path.substring(path.indexOf('_') + 1, path.lastIndexOf
                                        ("/"));
                                return path;
                            }
                        }
                    } finally {
                        zip.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached when no entry matches, the app info is null, or reading the archive throws.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the main thread and saves the result even when it is empty.
            SharedPrefs.saveString("CANAL_IDENTIFIER", s);
        }
    }
}
