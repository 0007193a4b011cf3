/*
 * Turns face-verification SDK results and errors into one value holding a numeric code, a success
 * flag and the SDK's strings. The factories set 200 on success, the numeric SDK error code on
 * failure, 421 when that code is not numeric and 422 when the SDK gave nothing. The result is then
 * read as a summary string, as a parameter map, or marked successful afterwards.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public class FvResult {
    /**
     * Shared instance with code 0 that reports success.
     */
    static FvResult DEFAULT = new FvResult(0, true);

    public String liveRate = "";
    public String similarity = "";
    public String errorDomain = "";
    public String errorCode = "";
    public String errorDesc = "";
    public String errorReason = "";
    public int code;
    private boolean success;

    private FvResult() {
    }

    private FvResult(int code, boolean success) {
        this.code = code;
        this.success = success;
    }

    /**
     * Always yields a failed result; with no error object the description comes from a string
     * resource, so getSummary never returns an empty string in that case.
     */
    static FvResult fromFaceError(WbFaceError err) {
        FvResult r = new FvResult();
        r.success = false;
        if (null != err) {
            r.errorDomain = err.getDomain();
            r.errorCode = err.getCode();
            r.errorDesc = err.getDesc();
            r.errorReason = err.getReason();
            // Fallback for a non-numeric error code
            r.code = 421;
            try {
                // A code such as "41001" becomes 41001; anything non-numeric leaves the 421 set
                // above.
                r.code = Integer.parseInt(err.getCode());
            } catch (Throwable ignored) {
            }
        } else {
            r.code = 422;
            // To make sure no empty message while we know nothing about the error.
            r.errorDesc = ResUtils.getString(ResUtils.stringId("fv_error_3rd_dummy"));
        }
        return r;
    }

    static FvResult fromVerifyResult(WbFaceVerifyResult result) {
        FvResult r = new FvResult();
        if (null == result) {
            r.success = false;
            r.code = 422;
            r.errorDesc = ResUtils.getString(ResUtils.stringId("fv_error_3rd_dummy"));
        } else if (result.isSuccess()) {
            r.code = 200;
            r.success = true;
            r.liveRate = result.getLiveRate();
            r.similarity = result.getSimilarity();
        } else {
            // Replaces r entirely, so a failed verification carries only the error fields and no
            // liveRate or similarity.
            r = fromFaceError(result.getError());
        }
        return r;
    }

    public String getSummary() {
        if (success) {
            return "OK";
        }

        // Joins the non-empty error parts with ':' in domain, code, desc, reason order, e.g.
        // domain "D", empty code, desc "x", empty reason gives "D:x".
        String[] arr = new String[]{errorDomain, errorCode, errorDesc, errorReason};
        StringBuilder b = new StringBuilder();
        for (String x : arr) {
            if (TextUtils.isEmpty(x)) {
                continue;
            }
            if (b.length() != 0) {
                b.append(":");
            }
            b.append(x);
        }
        return b.toString();
    }

    /**
     * Only errorDesc is cleared; errorDomain, errorCode and errorReason keep their values,
     * although getSummary then returns "OK".
     */
    public void markSuccess() {
        this.code = 200;
        this.success = true;
        this.errorDesc = "";
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * success is sent as "true" or "false"; the numeric code is not included in the map.
     */
    public ParamMap<String, String> toParamMap() {
        return new ParamMap<String, String>()
                .add("isSuccess", String.valueOf(success))
                .add("liveRate", liveRate)
                .add("similarity", similarity)
                .add("errorDomain", errorDomain)
                .add("errorCode", errorCode)
                .add("errorDesc", errorDesc)
                .add("errorReason", errorReason);
    }

    @Override
    public String toString() {
        return "FvResult{" +
                "code=" + code +
                ", success=" + success +
                ", liveRate='" + liveRate + '\'' +
                ", similarity='" + similarity + '\'' +
                ", errorDomain='" + errorDomain + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorDesc='" + errorDesc + '\'' +
                ", errorReason='" + errorReason + '\'' +
                '}';
    }
}
