package cn.m4399.operate;

import android.content.Context;

import java.util.Map;
import java.util.Set;

/**
 * 实名认证的总控类。
 */
public class FaceVerifyManager {
    /**
     * Holds the config, the report parameters and the options used for real-name verification.
     */
    private static final FaceVerifyManager instance = new FaceVerifyManager();
    private final FaceVerifier verifier = new FaceVerifier();
    private final ReservedPlaceholder store = new ReservedPlaceholder();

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

    /**
     * Must run before verify() or copyParams(), which dereference config and params.
     */
    public void init(Context context, FvClient config, FaceVerifyOptions helper) {
        this.config = config;
        this.helper = helper;
        // The report parameters are built once from the config id, group and package name.
        this.params = ReportInfoBuilder.buildReportInfo(config.id, config.group, context.getPackageName());

        Logger.verbose("Initialize 4399 Face Verify: %s, %s", this.config, this.helper);
    }

    public void verify(PageRequest request, ResultCallback5<FaceVerifyArgs> callback) {
        verifier.verify(config, request, callback);
    }

    /**
     * 提供副本
     */
    public final ParamMap<String, String> copyParams() {
        // Copies entry by entry, so callers can add report fields without changing the shared map.
        Set<Map.Entry<String, String>> set = params.entrySet();
        ParamMap<String, String> reportParams = new ParamMap<>();

        for (Map.Entry<String, String> param : set) {
            reportParams.put(param.getKey(), param.getValue());
        }

        return reportParams;
    }

    public FaceVerifyOptions getHelper() {
        // Builds default options on demand when init was not given any.
        if (helper == null) {
            helper = new FaceVerifyOptions();
        }
        return helper;
    }
}
