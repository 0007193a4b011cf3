/*
 * Builds request parameters describing the SDK, the host app and the device. Each is a JSON object
 * serialized into one string entry of a ParamMap, under the keys sdk, app and device. Each block
 * sits in its own try, so a failure drops only that key.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;

import org.json.JSONStringer;

public class ReportInfoBuilder {

    public static ParamMap<String, String> buildReportInfo(String appId, String group,
                                                                String pkgName) {
        ParamMap<String, String> builder = new ParamMap<>();

        JSONStringer jSDK = new JSONStringer();
        try {
            jSDK = jSDK.object().key("versionName").value("1.0.1-SNAPSHOT")
                    .key("versionCode").value(8L).endObject();
            // The SDK version values are fixed constants, not read from the package.
            builder.put("sdk", jSDK.toString());
        } catch (Exception ignored) {
        }

        try {
            JSONStringer jApp = new JSONStringer();
            PackageInfo pInfo = AppUtils.findPackageInfo(pkgName);
            // When the package is not found, the app key is left out entirely.
            if (pInfo != null) {
                jApp = jApp.object()
                        .key("appid").value(appId)
                        .key("group").value(group)
                        .key("pkgName").value(pInfo.packageName)
                        .key("versionName").value(pInfo.versionName)
                        .key("versionCode").value(pInfo.versionCode)
                        .endObject();
                builder.put("app", jApp.toString());
            }
        } catch (Exception ignored) {
        }

        try {
            JSONStringer jDevice = new JSONStringer();
            // Device fields come from BuildInfo, giving a string such as
            // {"platform":"Android","model":...,"version":...,"apiLevel":...}.
            jDevice = jDevice.object()
                    .key("platform").value("Android")
                    .key("model").value(BuildInfo.MODEL)
                    .key("version").value(BuildInfo.VERSION)
                    .key("apiLevel").value(BuildInfo.APILEVEL)
                    .endObject();
            builder.put("device", jDevice.toString());
        } catch (Exception ignored) {
        }

        return builder;
    }
}
