/*
 * Holds one upgrade check result. parse fills it from the response JSON, and isSuccess accepts a
 * response only when it has code 200 and a non-empty result. resolveLocalFiles then chooses
 * between a full APK and a patch, sets tempFilePath, and deletes or keeps files in the download
 * directory. It records the expected MD5 in a .meta file, so a partial download of the same target
 * survives across checks. markDownloaded, isDownloaded and getDownloadedSize read that state after
 * a download.
 */
package cn.m4399.operate.main.upgrade;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.BaseModel;
import cn.m4399.operate.FileChecker;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.provider.DeviceManager;
import result.Result;

import java.io.File;

import org.json.JSONObject;

/**
 * Model for update.
 */
public class UpgradeModel extends BaseModel implements JsonResponse {
    String id, versionName, applog, apkPackage, apkMd5, apkSize, apkUrl;
    int versionCode;
    /** Release time in ms. */
    long dateline;
    boolean compel;
    long apkSizeByte;
    String patchUrl, patchSize, patchMd5;
    long patchSizeByte;
    /** The page of an outside update, and whether the update goes through the game box. */
    String altUrl;
    boolean gameBoxUpgrade, gameBoxButtonVisible;
    /** The installed APK and its MD5, and where the update is downloaded. */
    String sourceDir, sourceMd5, downloadDir;
    boolean haveLocalApk, haveLocalPatch;
    /** The file the download writes: the full APK or the patch. */
    String tempFilePath;
    /** 0: full APK, 1: patch. */
    int upgradeType;

    public boolean isOk() {
        // code comes from BaseModel and is filled by setFromResponse or setCode.
        return code == 200;
    }

    public UpgradeModel setFromResponse(Result<?> result) {
        // Only code and message are copied; the parsed upgrade fields stay as they are.
        code = result.getCode();
        message = result.getMessage();
        return this;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public UpgradeModel setSourceDir(String dir) {
        this.sourceDir = dir;
        return this;
    }

    public UpgradeModel setSourceMd5(String md5) {
        this.sourceMd5 = md5;
        return this;
    }

    public boolean isPatchUpgrade() {
        return this.upgradeType == 1;
    }

    @Override
    public String toString() {
        return "UpgradeModel{"
                + "code=" + code
                + ", gameBoxUpgrade='" + gameBoxUpgrade + '\''
                + ", gameBoxButtonVisibility=" + gameBoxButtonVisible
                + ", url='" + altUrl + '\''
                + ", message='" + message + '\''
                + ", id='" + id + '\''
                + ", dateline=" + dateline
                + ", upgradeMsg='" + applog + '\''
                + ", isCompel=" + compel
                + ", apkPackage='" + apkPackage + '\''
                + ", versionName='" + versionName + '\''
                + ", versionCode=" + versionCode
                + ", apkMd5='" + apkMd5 + '\''
                + ", apkSize=" + apkSize
                + ", apkSizeByte=" + apkSizeByte
                + ", apkUrl='" + apkUrl + '\''
                + ", patchMd5='" + patchMd5 + '\''
                + ", patchUrl='" + patchUrl + '\''
                + ", patchSize=" + patchSize
                + ", sourceDir='" + sourceDir + '\''
                + ", sourceMd5='" + sourceMd5 + '\''
                + ", downloadDir='" + downloadDir + '\''
                + ", haveLocalApk=" + haveLocalApk
                + ", haveLocalPatch=" + haveLocalPatch
                + ", tempFilePath='" + tempFilePath + '\''
                + ", upgradeType=" + upgradeType + '}';
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject result) {
        // Both checks must pass: the code entry must equal 200 and the result entry must not be
        // empty.
        return new JsonChecker()
                .addValueCheck(200, "code")
                .addNotEmptyCheck("result")
                .check(result);
    }

    @Override
    public void parse(JSONObject from) {
        id = from.optString("id");
        versionName = from.optString("version");
        versionCode = from.optInt("versioncode");
        // The server sends seconds and the field stores milliseconds; for example, 1000 becomes
        // 1000000.
        dateline = from.optLong("dateline") * 1000;
        // A missing is_compel defaults to "1", which makes the upgrade forced; any value other
        // than "1" makes it optional.
        compel = "1".equals(from.optString("is_compel", "1"));
        applog = from.optString("applog");
        apkPackage = from.optString("packag");
        apkMd5 = from.optString("md5_file");
        apkSize = from.optString("size");
        apkSizeByte = from.optLong("size_byte");
        apkUrl = from.optString("downurl");

        patchUrl = from.optString("patch");
        patchSize = from.optString("patchSize");
        patchSizeByte = from.optLong("patchSizeByte");
        patchMd5 = from.optString("patchMd5");

        JSONObject config = from.optJSONObject("config");
        // Without config, altUrl and the game box flags keep their previous values, which are null
        // and false on a new model.
        if (config == null) {
            return;
        }
        altUrl = config.optString("alt_url");
        // Only the value 1 sets a flag, and optInt also accepts a numeric string.
        gameBoxUpgrade = config.optInt("game_box_only", 0) == 1;
        gameBoxButtonVisible = config.optInt("game_box_show", 0) == 1;
    }

    String getSourceDir() {
        return sourceDir;
    }

    boolean isNormalUpgrade() {
        return !gameBoxUpgrade;
    }

    /**
     * isGameBoxReady and isGameBoxApkOnly both need gameBoxUpgrade and differ only in whether
     * SystemChecks finds the game center installed.
     */
    boolean isGameBoxReady() {
        return gameBoxUpgrade && SystemChecks.isGameCenterInstalled();
    }

    boolean isGameBoxApkOnly() {
        return gameBoxUpgrade && !SystemChecks.isGameCenterInstalled();
    }

    void resolveLocalFiles(String downloadDir) {
        this.downloadDir = downloadDir;

        // All local names derive from apkPackage: <dir>/<package>.apk, <dir>/<package>.apk.patch
        // and <dir>/<package>.meta.
        String apkFile = downloadDir + File.separator + this.apkPackage + ".apk";
        String patchFile = downloadDir + File.separator + this.apkPackage + ".apk.patch";

        // Upgrade type 0: full apk, 1: patch.
        this.haveLocalApk = isLocalApkValid(apkFile);
        // A valid full APK takes precedence over any patch.
        if (haveLocalApk) {
            this.upgradeType = 0;
            this.tempFilePath = apkFile;
        } else {
            // The .meta file holds the MD5 of the target last set up for download, so a match
            // means a partial file on disk belongs to the same target.
            String lastMd5 = FileUtils.readFile(getMetaPath());
            if (!TextUtils.isEmpty(this.patchUrl)) {
                this.upgradeType = 1;

                this.haveLocalPatch = FileChecker.verifyMd5(patchFile, this.patchMd5);
                // Any leftover full APK is deleted because the patch path is used instead.
                FileUtils.deleteFile(apkFile);

                this.tempFilePath = patchFile;

                // Same patch as last time, or a complete valid patch, so the patch file is kept
                // for resuming or use.
                if (this.haveLocalPatch || this.patchMd5.equals(lastMd5)) {
                    return;
                }

                // For a different patch, the old file is removed and the new MD5 is recorded, so
                // the next check keeps the new partial file.
                FileUtils.deleteFile(patchFile);
                FileUtils.writeFile(getMetaPath(), this.patchMd5);
            } else {
                this.upgradeType = 0;
                FileUtils.deleteFile(patchFile);

                this.tempFilePath = apkFile;

                // The same target as last time keeps a partial APK for resuming; otherwise the
                // file is deleted and the meta file is rewritten with the new MD5.
                if (this.apkMd5.equals(lastMd5)) {
                    return;
                }

                FileUtils.deleteFile(apkFile);
                FileUtils.writeFile(getMetaPath(), this.apkMd5);
            }
        }
    }

    void markDownloaded() {
        // Sets the flag that matches upgradeType, which is the flag isDownloaded later reads.
        if (upgradeType == 1) {
            haveLocalPatch = true;
        } else {
            haveLocalApk = true;
        }
    }

    boolean hasLocalApk() {
        return haveLocalApk;
    }

    boolean hasLocalPatch() {
        return haveLocalPatch;
    }

    boolean isLocalApkValid(String filePath) {
        // A file is valid only if it exists, parses as an archive whose versionCode equals the
        // server's, and matches apkMd5.
        File apk = new File(filePath);

        if (apk.exists()) {
            PackageManager pm = AppContext.get().getPackageManager();
            PackageInfo pkg = pm.getPackageArchiveInfo(filePath, 0);
            if (pkg == null || pkg.versionCode != versionCode) {
                return false;
            }

            return FileChecker.verifyMd5(apk.getAbsolutePath(), apkMd5);
        }

        return false;
    }

    void prepareApkPath() {
        // Switches the target to the full APK path and marks it present, leaving upgradeType
        // unchanged.
        haveLocalApk = true;
        tempFilePath = downloadDir + File.separator + apkPackage + ".apk";
    }

    String getMetaPath() {
        // Built from downloadDir, so it is meaningful only after resolveLocalFiles has set that
        // field.
        return downloadDir + File.separator + apkPackage + ".meta";
    }

    public boolean isForce() {
        return compel;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /** The upgrade's text (applog), also read as getDescription. */
    public String getMessage() {
        return applog;
    }

    public String getDescription() {
        return applog;
    }

    public long getDateline() {
        return dateline;
    }

    public long getReleaseTime() {
        return dateline;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public long getApkSizeByte() {
        return apkSizeByte;
    }

    /** The size of the full APK, in bytes. */
    public long getSize() {
        return apkSizeByte;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public String getPatchMd5() {
        return patchMd5;
    }

    public long getPatchSizeByte() {
        return patchSizeByte;
    }

    /** The page of an outside update. */
    public String getUrl() {
        return altUrl;
    }

    public boolean isGameBoxButtonVisible() {
        return gameBoxButtonVisible;
    }

    String getTargetPath() {
        return tempFilePath;
    }

    /** The file to install or merge is complete on disk. */
    boolean isDownloaded() {
        // Reads the flag for the current type, so a patch upgrade counts as complete only when
        // haveLocalPatch is set.
        return upgradeType == 1 ? haveLocalPatch : haveLocalApk;
    }

    long getDownloadedSize() {
        // Length of the file at tempFilePath, or 0 when no path is set yet; File.length also gives
        // 0 for a missing file.
        return tempFilePath == null ? 0 : new File(tempFilePath).length();
    }

    /** The SDK's channel, which the upgrade is for. */
    String getChannel() {
        return DeviceManager.getInstance().getCanal();
    }
}
