/*
 * Uploads crash records in the background. doInBackground lists the files ending in .crash in the
 * folder given as the first argument and POSTs each file's raw bytes to the URL given as the
 * second. Only an upload answered with status 200 is passed to publishProgress, and
 * onProgressUpdate then deletes that file on the main thread, so files that fail stay for a later
 * run. Each upload opens its own connection and closes its streams and the connection in finally.
 */
package cn.m4399.operate;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Takes the folder and the URL as String parameters, reports each uploaded File as progress, and
 * produces no result.
 */
class CrashReportUploader extends AsyncTask<String, File, Void> {
    /**
     * Uploads local crash files to the specified server url
     *
     * @param server    server url
     * @param file      file to upload
     * @return true if uploadFile successfully
     */
    private boolean uploadFile(String server, File file) {
        HttpsURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        boolean isSuccess = false;

        try {
            connection = openUploadConnection(server);
            os = connection.getOutputStream();
            is = new DataInputStream(new FileInputStream(file));
            // Copies in 16 KB chunks. read returns -1 at end of file, and each write sends only
            // the c bytes actually read.
            byte[] buffer = new byte[16 * 1024];
            int c;
            while ((c = is.read(buffer)) != -1) {
                os.write(buffer, 0, c);
            }

            // Reading the response completes the request.
            connection.getInputStream();
            // Any status other than 200, including other 2xx codes, counts as failure. An error
            // status makes getInputStream throw, which lands in the catch and returns false.
            isSuccess = 200 == connection.getResponseCode();
        } catch (IOException e) {
            Logger.verbose("Upload exception failed: %s, %s", server, e.getMessage());
            isSuccess = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Logger.errorFormat("Close stream failed: %s, %s", server, e.getMessage());
            }
        }

        return isSuccess;
    }

    /**
     * Returns all crash files in a folder.
     */
    private File[] listCrashFiles(String parent) {
        File placeholder = new File(parent);
        if (!placeholder.exists()) {
            Logger.verbose("Parent of exception files not exists: %s", parent);
            // Returning an empty array lets the caller's loop run zero times.
            return new File[0];
        }

        // listFiles can return null, for example when the path is not a directory, so
        // doInBackground checks for null.
        return placeholder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".crash");
            }
        });
    }

    /**
     * Opens a POST connection for uploading
     *
     * @param server   server url
     */
    private HttpsURLConnection openUploadConnection(String server) throws IOException {
        URL url = new URL(server);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Both the connect timeout and the read timeout are 45000 ms, that is, 45 seconds each.
        connection.setConnectTimeout(45000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setUseCaches(false);
        // Output must be enabled before getOutputStream is called to write the file body.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/html");
        connection.setRequestProperty("Cache-Control", "no-cache");

        return connection;
    }

    /**
     * Uploads every crash file found in the folder.
     *
     * @param args: [PathForCrashFiles, url]
     */
    @Override
    protected Void doInBackground(String... args) {
        File[] crashFiles = listCrashFiles(args[0]);
        if (crashFiles != null) {
            for (File file : crashFiles) {
                boolean success = uploadFile(args[1], file);
                if (success) {
                    // Only a 200 response reaches onProgressUpdate, so the file is deleted only
                    // after a confirmed upload.
                    publishProgress(file);
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // Runs on the main thread. A failed delete is only logged, so the same file is uploaded
        // again on the next run.
        boolean deleted = values[0].delete();
        Logger.verbose("Delete exception record file %s %s",
                values[0].getAbsoluteFile(), deleted ? "success" : "failed");
    }
}
