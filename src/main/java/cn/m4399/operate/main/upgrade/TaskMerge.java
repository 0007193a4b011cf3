/*
 * Builds a full APK from the installed APK and a downloaded patch with the native applyPatch, then
 * starts the installer. The background step takes the source APK and patch paths and writes the
 * output beside the patch, with ".patch" removed from the name. On the UI thread the listener gets
 * progress 4 before the merge and 5 after it succeeds, then an install attempt. On failure it gets
 * an error and any partial output is deleted.
 */
package cn.m4399.operate.main.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ProgressCallback;
import cn.m4399.operate.ResUtils;

import java.io.File;

import result.Result;

/**
 * Generate a full APK with a specified patch package.
 */
class TaskMerge extends AsyncTask<String, Void, Result<Void>> {
    /**
     * May be null; then no progress is reported and the end is only logged.
     */
    ProgressCallback<Void> listener;
    /**
     * Set on the background thread and read in onPostExecute; stays null if either input file is
     * missing.
     */
    private String outputPath;

    @Keep
    native public static int applyPatch(String patchPath, String srcPath, String destPath);

    @Override
    protected Result<Void> doInBackground(String... urls) {
        // Argument order: index 0 is the source APK, index 1 the patch.
        String apk = urls[0];
        String patch = urls[1];
        // Code 1 here leaves outputPath null, so onPostExecute deletes nothing.
        if (!FileUtils.exists(patch) || !FileUtils.exists(apk)) {
            return new Result<>(1, false, ResUtils.getStringId("m4399_ope_upd_error_file_access"));
        }

        // patch: /path/update/full_apk.apk.patch --> outputPath: /path/update/full_apk.apk
        outputPath = patch.replace(".patch", "");

        // Removes output from an earlier run so the merge writes a fresh file.
        FileUtils.deleteFile(outputPath);

        // Check write permissions.
        if (!FileUtils.canWrite(outputPath))
            return new Result<>(1, false, ResUtils.getStringId(""));

        FileUtils.mkdirs(outputPath);

        Logger.verbose("", patch, apk, outputPath);

        if (applyPatch(patch, apk, outputPath) == 0)
            return Result.SUCCESS;

        return new Result<>(2, false, ResUtils.getStringId("m4399_ope_upd_error_merge_xdelta3"));
    }

    public void setListener(ProgressCallback<Void> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result<Void> result) {
        if (listener != null) {
            if (result.isSuccess()) {
                // Step 5 is reported before installing; a failed installer launch is reported as
                // code 3.
                listener.onProgress(5);

                if (!AppUtils.installApkFile(new File(outputPath)))
                    listener.onError(3,
                            ResUtils.getString(ResUtils.getStringId("m4399_ope_upd_error_launch_apk_installer")), null);
            } else {
                listener.onError(result.getCode(), result.getMessage(), null);

                // If failed, clean the incomplete APK.
                if (outputPath != null)
                    FileUtils.deleteFile(outputPath);
            }
        } else {
            Logger.verboseObject("Patch merge finished, bug progress listener is null");
        }
    }

    @Override
    protected void onPreExecute() {
        // Step 4 marks the start of merging.
        if (listener != null) listener.onProgress(4);
    }
}
