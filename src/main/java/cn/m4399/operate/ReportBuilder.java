/*
 * Builds a face-verify monitoring report. create takes the action, uid and orderNo from a
 * PageRequest. putResult and putParams add entries to one params JSON object, where a later put
 * with the same key replaces the earlier value. report posts the fields together with
 * FaceVerifyManager's client config and base params.
 */
package cn.m4399.operate;

import result.Result;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpRequestBuilder;

public class ReportBuilder {
    private String action;
    private String uid;
    private String orderNo;
    JSONObject params = new JSONObject();

    public static ReportBuilder create(String action, PageRequest request) {
        ReportBuilder builder = new ReportBuilder();
        builder.action = action;
        builder.uid = request.uid;
        builder.orderNo = request.orderNo;
        return builder;
    }

    private HttpRequestBuilder buildRequest() {
        FvClient fv = FaceVerifyManager.getInstance().getConfig();
        // The base parameters come from copyParams, and the report fields are added on top of
        // them.
        ParamMap<String, String> post = FaceVerifyManager.getInstance().copyParams();
        post.add("platform", String.valueOf(fv.platform))
                .add("action", action)
                .add("appid", fv.id)
                .add("group", fv.group)
                .add("uid", uid)
                .add("orderNo", orderNo)
                .add("time", String.valueOf(System.currentTimeMillis()))
                .add("params", params.toString());
        return HttpRequestBuilder.post()
                .setUrl("https://service.example/facedetector/monitor.html")
                .addBodyParams(post);
    }

    public ReportBuilder putResult(Result<?> react) {
        try {
            // putOpt skips null values, so a null message is left out instead of being stored as
            // null.
            params.putOpt("code", react.getCode())
                    .putOpt("success", react.isSuccess())
                    .putOpt("message", react.getMessage());
            Object data = react.getData();
            if (null != data) {
                // Data is stored as its String.valueOf text, whatever its type.
                params.putOpt("data", String.valueOf(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public ReportBuilder putParams(ParamMap<String, String> values) {
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Entries whose value is null are skipped by putOpt.
                params.putOpt(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void report() {
        buildRequest().executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
            @Override
            public void onResult(Result<HttpResponse2> react) {
                // Logs the action whatever the outcome; the response is not examined.
                Logger.verbose("x. report fv action: %s", action);
            }
        });
    }

    /**
     * Builds the request and calls logRequest on it instead of executing it asynchronously.
     */
    public void reportSync() {
        buildRequest().logRequest();
        Logger.verbose("x. report fv action: %s", action);
    }
}
