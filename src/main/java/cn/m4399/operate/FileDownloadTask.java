/*
 * Downloads a URL to a local file on a background thread, resuming from a partial file when the
 * server honours Range, and reports start, progress and a Result to a ResultCallback4 on the UI
 * thread. doInBackground first calls probeLength, which sends HEAD requests and follows redirects
 * by hand to set the url and contentLength fields; the GET then reuses that url. Execute takes the
 * URL, the local path and an optional expected md5. Result codes here are 0 for a fresh download,
 * -1 when the file is already complete and 3 for any failure.
 */
package cn.m4399.operate;

import result.Result;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.RequestHeaders;

public class FileDownloadTask extends AsyncTask<String, Long, Result<Void>> {
    /**
     * Extra request headers added only to the GET, not to the HEAD probes; may be null.
     */
    private final Map<String, String> headers;
    private final ResultCallback4<Void> listener;

    /**
     * Final URL after redirects and the remote file size, both set by probeLength and read by
     * doInBackground.
     */
    private String url;
    private long contentLength = 0;

    public FileDownloadTask(ResultCallback4<Void> listener) {
        this(listener, null);
    }

    public FileDownloadTask(ResultCallback4<Void> listener, Map<String, String> headers) {
        this.listener = listener;
        this.headers = headers;
    }

    /**
     * Builds the connection for both probe and download; redirects are not followed automatically
     * so probeLength can read Location itself, and the URL first passes through
     * HttpMethod.SERVER.rewriteUrl.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection;
        URL realUrl = new URL(HttpMethod.SERVER.rewriteUrl(url));

        if (realUrl.getProtocol().equalsIgnoreCase("HTTPS")) {
            connection = (HttpsURLConnection) realUrl.openConnection();
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
        } else {
            connection = (HttpURLConnection) realUrl.openConnection();
        }

        connection.setConnectTimeout(30000);
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("Accept-Encoding", "");
        connection.setRequestProperty("User-Agent", RequestHeaders.userAgent());
        connection.setInstanceFollowRedirects(false);

        return connection;
    }

    /**
     * Sends HEAD to url: a 200 stores url and its Content-Length, a 301 or 302 probes the Location
     * target again, and any other code returns false. A missing or non-numeric Content-Length
     * makes parseLong throw, which is caught and turns into false.
     */
    private boolean probeLength(String url) {
        boolean isOk = false;

        try {
            HttpURLConnection connection = openConnection(url);
            connection.setRequestMethod("HEAD");

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                this.url = url;
                this.contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));

                isOk = true;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                this.url = connection.getHeaderField("Location");

                if (!TextUtils.isEmpty(this.url)) {
                    isOk = probeLength(this.url);
                }
            }

            connection.disconnect();
        } catch (Exception e) {
            Logger.errorFormat("Get file content length failed: %s, %s", url, e.getMessage());
        }

        return isOk;
    }

    @Override
    protected Result<Void> doInBackground(String... params) {
        // params[1] is the target path; its current size is taken as the bytes already downloaded.
        File file = new File(params[1]);
        long downloadedLength = file.exists() ? file.length() : 0;

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean isInfoOk = probeLength(params[0]);

        Logger.verbose("+++++++++: %s, %s, %s, %s", file, downloadedLength, url, contentLength);
        // A zero length is treated like a failed probe, so an empty remote file is never written.
        if (!isInfoOk || contentLength == 0) {
            return new Result<>(3, false,
                    ResUtils.getString("m4399_download_error_head"));
        }

        // An equal size is taken as complete, with no transfer and no md5 check.
        if (contentLength == downloadedLength) {
            return new Result<>(-1, true,
                    ResUtils.getString("m4399_download_success_already"));
        }

        // A local file larger than the remote one cannot be resumed, so it is rewritten from zero.
        if (downloadedLength > contentLength) {
            downloadedLength = 0;
        }

        try {
            HttpURLConnection connection = openConnection(url);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Resumes from the bytes already on disk; e.g. 1000 local bytes of 5000 requests
            // "bytes=1000-5000". A server that ignores Range sends the whole body, which then
            // replaces the partial file.
            connection.setRequestProperty("Range", "bytes=" + downloadedLength
                    + "-" + contentLength);
            // Only a 206 reply counts as a resume; on a 200 the count restarts at 0 and the file
            // is opened without append, so it is overwritten.
            boolean resume = downloadedLength > 0
                    && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!resume) {
                downloadedLength = 0;
            }
            inputStream = connection.getInputStream();
            // Opened in append mode when resuming so new bytes follow the partial file.
            outputStream = new FileOutputStream(file, resume);

            byte[] buffer = new byte[16 * 1024];
            int readBytes = -1;
            long bytesCopied = downloadedLength;

            // The first report is always 0, which onProgressUpdate turns into onStart; later
            // reports carry the running total, which starts at downloadedLength when resuming.
            publishProgress(0L, contentLength);

            while ((readBytes = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readBytes);

                bytesCopied += readBytes;
                publishProgress(bytesCopied, contentLength);
            }

            if (Logger.isDebug()) {
                Logger.verbose("+++++++++: md5sum: %s", FileChecker.fileMd5(file));
            }

            // The optional third parameter is the expected md5 of the file.
            if (params.length == 3) {
                // A mismatch deletes the file, so the next attempt starts from zero instead of
                // resuming from bad bytes.
                if (!FileChecker.checkMd5(params[1], params[2])) {
                    if (!file.delete()) {
                        Logger.errorFormat("Delete file failed: %s", file);
                    }
                    return new Result<>(3, false,
                            ResUtils.getString("m4399_download_error_md5"));
                }

                return new Result<>(0, true,
                        ResUtils.getString("m4399_download_toast_success"));
            }

            return new Result<>(0, true,
                    ResUtils.getString("m4399_download_toast_success"));
        } catch (Exception e) {
            e.printStackTrace();

            Logger.errorFormat("Download file failed: %s, %s", url, e.getMessage());
            return new Result<>(3, false,
                    ResUtils.getString("m4399_download_error_io"));
        } finally {
            // Both streams are closed whatever the outcome; a failure to close is only logged and
            // does not change the returned Result.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }

                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger.errorFormat("Close stream failed: %s, %s", url, e.getMessage());
            }
        }
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        // Runs on the UI thread with the Result from doInBackground.
        if (listener != null) {
            listener.onResult(result);
        } else {
            Logger.verboseObject("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // progress holds {bytes so far, total length} as passed to publishProgress.
        Long current = progress[0];

        // Debug logging fires only when the byte count is a multiple of 100, which limits log
        // volume.
        if (Logger.isDebug() && current % 100 == 0) {
            Logger.verbose("Downloading: %s, %s", current, progress[1]);
        }

        if (listener != null) {
            if (current == 0) {
                listener.onStart();
            } else {
                listener.onProgress(progress[0], progress[1]);
            }
        }
    }
}
