/*
 * Puts a device-specific FFmpeg native library on the device, loads it, and reports the outcome
 * through the callback given to the constructor. start does its work only on the first call on an
 * instance, and it goes straight to success when any instance in the process has already loaded
 * the library. Otherwise requestUpgrade asks the server, using the CPU ABI and the stored MD5,
 * whether a newer file exists. A verified reply leads either to downloadSo, which records the file
 * in shared preferences and loads it, or to loadLocalSo, which loads the stored file. Failed
 * requests and downloads fall back to the local file or to a retry dialog, and the instance lock
 * keeps at most one progress dialog and one retry dialog at a time.
 */
package cn.m4399.operate;

import ui.MessageDialog;
import app.progress.DownloadProgressDialog;
import app.ui.BaseDialog.DialogBuilder;
import result.Result;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

/**
 * The FFmpeg upgrade, load and verification.
 */
public class FfmpegLoader {
    private final Activity activity;
    /**
     * Receives Result.SUCCESS after a load, or a failed Result with code 3 and a message.
     */
    private final ResultCallback5<Void> callback;
    /**
     * Guards this instance so that only the first start call requests or loads anything.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Static, so a library loaded by any loader counts as loaded for every later loader in the
     * process.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean(false);
    // armeabi、armeabi-v7a、arm64-v8a、x86
    private static final Map<String, String> abiCodes = new LinkedHashMap<>();
    private DownloadProgressDialog progressDialog;
    /**
     * Non-null while the retry dialog is up. Its dismiss listener clears the field and reshows the
     * progress dialog.
     */
    private MessageDialog failureDialog;
    private final SoPrefs soStore = new SoPrefs();

    static {
        abiCodes.put("armeabi", "1");
        abiCodes.put("armeabi-v7a", "2");
        abiCodes.put("arm64-v8a", "3");
        abiCodes.put("x86", "4");
    }

    /**
     * Wraps the shared-preference keys that describe the last downloaded file: its path, source
     * URL, MD5 and the time it was saved. An empty string is read as "no value".
     */
    private static class SoPrefs {
        public void saveUpgradeTime(long time) {
            SharedPrefs.saveString("ffmpeg_so_upgrade_time", String.valueOf(time));
        }

        public void saveDownloadUrl(String url) {
            SharedPrefs.saveString("ffmpeg_so_download_url", url);
        }

        public String getMd5() {
            return SharedPrefs.getString("ffmpeg_so_md5", "");
        }

        public void saveMd5(String md5) {
            SharedPrefs.saveString("ffmpeg_so_md5", md5);
        }

        public String getSoPath() {
            return SharedPrefs.getString("ffmpeg_so_path", "");
        }

        public void saveSoPath(String soPath) {
            SharedPrefs.saveString("ffmpeg_so_path", soPath);
        }
    }

    public FfmpegLoader(Activity activity, ResultCallback5<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Strips the PEM header, the footer and the line breaks, Base64-decodes the rest, and builds
     * an RSA public key from the X.509 encoding. rsaDecrypt rebuilds this key on every call.
     */
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        final String key = "-----BEGIN PUBLIC KEY-----\n"
                + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n"
                + "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n"
                + "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n"
                + "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n"
                + "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n"
                + "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n"
                + "6QIDAQAB\n"
                + "-----END PUBLIC KEY-----";
        final String encodedKey = key.replaceAll(
                "(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)", "");
        byte[] decodedKey = Base64.decode(encodedKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    /**
     * Builds the progress dialog once; while one exists, later calls return at once. Nothing is
     * built if the activity is no longer alive. While the retry dialog is showing, the new dialog
     * stays hidden until that dialog's dismiss listener shows it.
     */
    public synchronized void createProgressDialog() {
        if (progressDialog != null) {
            return;
        }

        if (!SystemChecks.isAlive(activity)) {
            Logger.errorAlways("activity no valid");
            return;
        }

        // Progress dialog
        final DialogBuilder progressBuilder = new DialogBuilder()
                .layout(ResUtils.layout("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                .width(ResUtils.dimen("m4399_dialog_width_304"))
                .theme(ResUtils.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .title(ResUtils.string("m4399_ope_loading"));

        progressDialog = new DownloadProgressDialog(activity, progressBuilder) {
            @Override
            protected void initView() {
                super.initView();
                // Starts at 0 of 100 until the first download update replaces the max with the
                // reported total.
                setMax(100);
                setProgress(0);
            }
        };

        // When the failure dialog is shown, don't show the progress dialog
        // before the failure dialog be dismissed.
        if (failureDialog == null) {
            progressDialog.show();
        }
    }

    private void notifyFailure() {
        reportFailure("failure");
    }

    /**
     * Loads the file recorded in preferences only when its stored path and MD5 still check out. A
     * file that fails the check has its cache entry and file cleared. A failed check or a failed
     * System.load both end in notifyFailure.
     */
    private void loadLocalSo() {
        String soPath = soStore.getSoPath();
        String md5 = soStore.getMd5();
        if (Logger.isDebug()) {
            Logger.debugFormat("load local so: %s %s", soPath, md5);
        }

        if (isSoValid(soPath, md5)) {
            if (loadLibrary(soPath)) {
                onLoadSuccess();
                return;
            }
        } else {
            if (Logger.isDebug()) {
                Logger.debugObject("local so file corruption");
            }
            clearSoCache();
        }

        notifyFailure();
    }

    /**
     * Nulling the field lets a later createProgressDialog build a new dialog instead of returning
     * early.
     */
    public synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Deletes the recorded file when a path exists, then blanks all four preference values. After
     * this, hasLocalSo returns false because the path is empty.
     */
    private void clearSoCache() {
        final String path = soStore.getSoPath();
        if (StringUtils.notEmpty(path)) {
            FileUtils.delete(path);
        }

        soStore.saveSoPath("");
        soStore.saveDownloadUrl("");
        soStore.saveMd5("");
        soStore.saveUpgradeTime(0);
    }

    private void onLoadSuccess() {
        if (Logger.isDebug()) {
            Logger.debugObject("ffmpeg dynamic load success");
        }

        callback.onResult(Result.SUCCESS);
    }

    /**
     * Builds the path files dir / module name / "ffmpeg" / "ffmpeg_<abi>_<md5>.so" and creates the
     * directory first. For example, abi "arm64-v8a" and md5 "ab12" give the file name
     * ffmpeg_arm64-v8a_ab12.so.
     */
    private File soFile(Context context, String abi, String md5) {
        final File path = new File(
                new File(context.getFilesDir(), DeviceManager.MODULE_NAME), "ffmpeg");
        FileUtils.makeDirs(path);
        String name = "ffmpeg_" + abi + "_" + md5 + ".so";

        return new File(path, name);
    }

    /**
     * Both values are cast to int, so totals above Integer.MAX_VALUE wrap around. When no dialog
     * exists, the update is dropped.
     */
    private synchronized void updateProgress(long percent, long max) {
        if (progressDialog != null) {
            progressDialog.setMax((int) max);
            progressDialog.setProgress((int) percent);
        }
    }

    private synchronized void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Retry reports Result.SUCCESS and Close reports Result.FAILURE to the callback passed in,
     * which decides what to repeat; the field callback is not used here. A call made while a retry
     * dialog is already up returns without calling back. A dead activity reports FAILURE straight
     * away.
     */
    private synchronized void showRetryDialog(final ResultCallback5<Void> callback) {
        if (failureDialog != null) {
            return;
        }

        if (!SystemChecks.isAlive(activity)) {
            Logger.errorAlways("activity no valid");
            callback.onResult(Result.FAILURE);
            return;
        }

        final DialogBuilder messageBuilder = new DialogBuilder()
                .width(ResUtils.dimen("m4399_dialog_width_304"))
                .title(ResUtils.string("m4399_ope_video_edit_upgrade_library_failure_title"))
                .cancelable(false)
                .positive(ResUtils.string("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(Result.SUCCESS);
                            }
                        })
                .negative(ResUtils.string("m4399_action_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(Result.FAILURE);
                            }
                        });

        failureDialog = new MessageDialog(activity, messageBuilder,
                ResUtils.string("m4399_ope_video_edit_upgrade_library_failure_message"));
        // Clearing the field first lets showRetryDialog run again, and the progress dialog held
        // back behind this one returns if it still exists.
        failureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                failureDialog = null;
                showProgressDialog();
            }
        });

        failureDialog.show();
    }

    /**
     * Wraps the message in a failed Result with code 3; the message is either a fixed word or a
     * localized text.
     */
    private void reportFailure(String message) {
        if (Logger.isDebug()) {
            Logger.debugFormat("ffmpeg dynamic load failure: %s", message);
        }

        callback.onResult(new Result<Void>(3, false, message));
    }

    /**
     * Resets the stored entry through clearSoCache, then records the new path, URL and MD5 with
     * the current time.
     */
    private void saveSoInfo(String url, String path, String md5) {
        clearSoCache();

        soStore.saveSoPath(path);
        soStore.saveDownloadUrl(url);
        soStore.saveMd5(md5);
        soStore.saveUpgradeTime(System.currentTimeMillis());
    }

    private boolean hasLocalSo() {
        return isSoValid(soStore.getSoPath(), soStore.getMd5());
    }

    /**
     * Base64-decodes the sign, decrypts it with the public key and compares the UTF-8 text with
     * the reply's MD5. Any exception, such as bad padding or a malformed sign, is logged and gives
     * false.
     */
    private boolean verifySign(final UpgradeInfo info) {
        boolean ok = false;
        try {
            byte[] sign = Base64.decode(info.getSign(), Base64.DEFAULT);
            String md5 = new String(rsaDecrypt(sign), "UTF-8");
            ok = md5.equals(info.getMd5());
        } catch (Throwable t) {
            Logger.errorAlways(t);
        }

        return ok;
    }

    /**
     * An empty path or MD5 fails before the file is touched. Otherwise FileChecker.checkMd5
     * decides.
     */
    private boolean isSoValid(String path, String md5) {
        return StringUtils.notEmpty(path) && StringUtils.notEmpty(md5) && FileChecker.checkMd5(path, md5);
    }

    /**
     * A reply is accepted only with code 200 and a "result" field. parse then reads isUpgrade,
     * where only the value 1 means a newer file is offered.
     */
    private static class UpgradeInfo implements JsonResponse {
        private boolean upgrade;
        private String md5;
        private String url;
        private String time;
        private String sign;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return new JsonChecker().addValueCheck(200, "code").addExistsCheck("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            md5 = json.optString("md5");
            url = json.optString("url");
            upgrade = json.optInt("isUpgrade", 0) == 1;
            time = json.optString("time");
            sign = json.optString("sign");
        }

        public boolean isUpgrade() {
            return upgrade;
        }

        public String getMd5() {
            return md5;
        }

        public String getSign() {
            return sign;
        }

        public String getUrl() {
            return url;
        }
    }

    private void requestUpgrade() {

        // Pre-check
        final String abi = Build.CPU_ABI;
        final String typeCode = abiCode(abi);
        if (typeCode == null) {
            reportFailure(ResUtils.getString(
                    ResUtils.string("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        DeviceManager dm = DeviceManager.getInstance();
        Map<String, String> params = dm.getDeviceParams();
        params.put("state", dm.getUser().state);
        params.put("gamekey", SessionManager.getInstance().getProvider().getGameKey());
        params.put("type", typeCode);
        // Sends the stored MD5, which is empty when nothing is cached.
        params.put("md5", soStore.getMd5());

        String url = "https://m.api.example/openapiv2/abiLoad-get.html";
        String appKey = "YOUR_APP_KEY";
        Map<String, String> secureParams = PayApi.signParams(url, params, appKey);

        HttpRequestBuilder.post().setUrl(url)
                .addBodyParams(secureParams)
                .executeAsyncTyped(UpgradeInfo.class, new ResultCallback5<UpgradeInfo>() {

                    @Override
                    public void onResult(Result<UpgradeInfo> result) {
                        // A reply that fails signature verification is handled the same way as a
                        // failed request.
                        if (result.isSuccess() && verifySign(result.data())) {
                            UpgradeInfo info = result.data();
                            if (info.isUpgrade()) {
                                // The target file name includes the new MD5, so each version
                                // downloads to its own file.
                                String path = soFile(activity, abi, info.getMd5()).getPath();
                                downloadSo(info.getUrl(), path, info.getMd5());
                            } else {
                                loadLocalSo();
                            }
                        } else {
                            checkLocalThenUpgrade();
                        }
                    }
                });
    }

    /**
     * Download the latest so, then upgrade.
     */
    private void downloadSo(final String url, final String path, final String md5) {
        // FileDownloadTask receives the URL, target path and MD5, and it reports progress and a
        // final Result. A success whose message is not the localized MD5-mismatch text is recorded
        // and loaded. Any other outcome opens the retry dialog, and an MD5 mismatch deletes the
        // partial file first.
        new FileDownloadTask(
                new ResultCallback4<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        super.onResult(result);

                        boolean valid = result.isSuccess();
                        boolean md5Error = ResUtils.getString(
                                ResUtils.string("m4399_download_error_md5"))
                                .equals(result.message());
                        if (valid && !md5Error) {
                            saveSoInfo(url, path, md5);
                            loadLocalSo();
                        } else {
                            if (md5Error) {
                                FileUtils.delete(path);
                            }

                            retryDownload(url, path, md5);
                        }
                    }

                    @Override
                    public void onProgress(long... progAndMax) {
                        super.onProgress(progAndMax);
                        // Index 0 carries the progress and index 1 the max, and both are passed to
                        // updateProgress unchanged.
                        updateProgress(progAndMax[0], progAndMax[1]);
                    }
                },
                Collections.singletonMap("Referer", "https://m.api.example/openapiv2/abiLoad-get.html")).execute(
                new String[]{url, path, md5});
    }

    /**
     * System.load needs an absolute path. Any Throwable, including UnsatisfiedLinkError, is logged
     * and gives false, so the caller reports failure instead of crashing.
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadLibrary(final String path) {
        try {
            System.load(path);
            markLoaded(path);
            return true;
        } catch (Throwable t) {
            Logger.errorAlways(t);
            return false;
        }
    }

    /**
     * Runs when the upgrade request fails or cannot be verified. A valid local file is loaded;
     * otherwise Retry sends the request again and Close reports failure.
     */
    private void checkLocalThenUpgrade() {
        if (hasLocalSo()) {
            loadLocalSo();
        } else {
            showRetryDialog(new ResultCallback5<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (result.isSuccess()) {
                        requestUpgrade();
                    } else {
                        notifyFailure();
                    }
                }
            });
        }
    }

    private void markLoaded(String soPath) {
        loaded.set(true);
    }

    /**
     * Retry downloads again to the same path with the same MD5; Close ends with notifyFailure.
     */
    private void retryDownload(final String url, final String path, final String md5) {
        showRetryDialog(new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    downloadSo(url, path, md5);
                } else {
                    notifyFailure();
                }
            }
        });
    }

    /**
     * Later calls on the same instance return without any callback, so the caller gets at most the
     * result of the first run.
     */
    public void start() {
        if (started.compareAndSet(false, true)) {
            if (loaded.get()) {
                onLoadSuccess();
                return;
            }

            requestUpgrade();
        }
    }

    /**
     * RSA公钥解密
     *
     * @param data 待解密数据
     * @return byte[] 解密数据
     */
    public byte[] rsaDecrypt(byte[] data) throws NoSuchPaddingException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            InvalidKeySpecException, InvalidKeyException {

        // PKCS#1 padding in decrypt mode with a public key recovers data made with the matching
        // private key. doFinal throws BadPaddingException when the data does not match that key.
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());

        return cipher.doFinal(data);
    }

    /**
     * An ABI not in the table, for example "mips", gives null.
     */
    private String abiCode(String abi) {
        return abiCodes.containsKey(abi) ? abiCodes.get(abi) : null;
    }
}
