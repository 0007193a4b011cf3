/*
 * Single shared controller for face verification. init stores the client config and the options,
 * and builds the report parameters from the config ids and the package name. verify and start read
 * that config, so init must run first. start runs the order check, fetches the verification
 * arguments through FaceVerifier, logs in to the face SDK with them and starts the face check.
 * Every outcome after the order check is reported before the callback fires. copyParams hands out
 * a fresh copy of the report parameters, and getHelper supplies default options when none were
 * given.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import result.Result;

import java.util.Map;
import java.util.Set;

/**
 * 实名认证的总控类。
 */
public class FaceVerifyManager {
    private static final FaceVerifyManager instance = new FaceVerifyManager();
    private final FaceVerifier verifier = new FaceVerifier();
    private final ReservedPlaceholder store = new ReservedPlaceholder();

    /**
     * Set by init and null before it runs.
     */
    private FvClient config;
    /* 上报所需的参数。 */
    private ParamMap<String, String> params;

    private FaceVerifyOptions helper;

    private FaceVerifyManager() {
    }

    public static FaceVerifyManager getInstance() {
        return instance;
    }

    public FvClient getConfig() {
        return config;
    }

    public void init(Context context, FvClient config, FaceVerifyOptions helper) {
        this.config = config;
        this.helper = helper;
        // The report parameters come from the config's id and group and the app package name, so
        // config must be non-null here.
        this.params = ReportInfoBuilder.buildReportInfo(config.id, config.group, context.getPackageName());

        Logger.verbose("Initialize 4399 Face Verify: %s, %s", this.config, this.helper);
    }

    public void verify(PageRequest request, ResultCallback5<FaceVerifyArgs> callback) {
        verifier.verify(config, request, callback);
    }

    /**
     * Checks the order, fetches its arguments and runs the face SDK with them. The callback gets
     * 411 for a bad order or incomplete arguments, the service's code when it gives no arguments
     * (201 when the order is already settled), or the face check's: 200 for a pass, else the
     * SDK's error code. Each outcome of the face check is reported to the monitor.
     */
    public void start(final Activity activity, final PageRequest request, final ResultCallback2 callback) {
        Result<Void> checked = new FaceVerifyChecker().verifyOrder(activity, config, request);
        if (!checked.isSuccess()) {
            callback.onResult(checked.getCode(), checked.getMessage(), "");
            return;
        }
        verify(request, new ResultCallback5<FaceVerifyArgs>() {
            @Override
            public void onResult(Result<FaceVerifyArgs> result) {
                final FaceVerifyArgs args = result.getData();
                // The failure test comes first, so args is read only when the fetch succeeded. A
                // successful fetch with any code other than 200 passes that code on, e.g. 201,
                // together with the result's message.
                if (!result.isSuccess() || args.code != 200) {
                    ReportBuilder.create("order", request).putResult(result).report();
                    callback.onResult(result.isSuccess() ? args.code : result.getCode(), result.getMessage(), "");
                    return;
                }
                // Completeness is checked only once the code is 200.
                if (!args.isComplete()) {
                    ReportBuilder.create("order", request).putResult(result).report();
                    callback.onResult(411, "Face Verify arguments incomplete", "");
                    return;
                }
                final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
                // The arguments and options build the SDK login bundle. Login success starts the
                // face check; login failure is treated as a face error. Both paths end in finish.
                sdk.initAdvSdk(activity, args.buildBundle(getHelper()), new WbCloudFaceVerifySdk.FaceVerifyLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        sdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifySdk.WbCloudFaceVerifyResultListener() {
                            @Override
                            public void onFinish(WbFaceVerifyResult verifyResult) {
                                finish(request, args, FvResult.fromVerifyResult(verifyResult), callback);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailed(WbFaceError error) {
                        finish(request, args, FvResult.fromFaceError(error), callback);
                    }
                });
            }
        });
    }

    /**
     * Reports a verify event carrying the order arguments plus the face result fields, then hands
     * the caller the result code, its summary and its full text.
     */
    private void finish(PageRequest request, FaceVerifyArgs args, FvResult fv, ResultCallback2 callback) {
        ReportBuilder.create("verify", request).putParams(args.toParams()).putParams(fv.toParamMap()).report();
        callback.onResult(fv.code, fv.getSummary(), fv.toString());
    }

    /**
     * 提供副本
     */
    public final ParamMap<String, String> copyParams() {
        // The caller gets a separate map, so adding report fields to it leaves the shared params
        // untouched. params is null until init runs.
        Set<Map.Entry<String, String>> set = params.entrySet();
        ParamMap<String, String> reportParams = new ParamMap<>();

        for (Map.Entry<String, String> param : set) {
            reportParams.put(param.getKey(), param.getValue());
        }

        return reportParams;
    }

    public FaceVerifyOptions getHelper() {
        // Creates default options when init received null or has not run. Later calls return that
        // same object.
        if (helper == null) {
            helper = new FaceVerifyOptions();
        }
        return helper;
    }
}
