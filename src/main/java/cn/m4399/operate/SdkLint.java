/*
 * Checks the host app's manifest, permissions and assets for what the SDK needs, and reports each
 * problem it finds. The constructor snapshots package data and reads a binary mask from the
 * sdk_lint_flag file in the data directory; each mask bit forces one check to report as failed.
 * runChecks runs seven checks in a fixed order, and each check adds at most one issue to the
 * shared IssueReport. showResult then shows a dialog if the config asks for one, sends an error
 * report and logs the text. runChecks does not use the checks' return values.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.provider.AppConfig2;

/**
 * check mock flag in file dir named"sdk_lint_flag"
 */
public class SdkLint {
    final PackageManager packageManager;
    final String packageName;//包名
    final int targetSdk;//目标sdk
    final boolean debuggable;//调试模式
    final int mask;//模式
    final AppConfig2.LintConfig config;//配置
    final IssueReport output;

    public SdkLint(Context context, boolean debuggable, AppConfig2.LintConfig config) {
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
        this.targetSdk = context.getApplicationInfo().targetSdkVersion;
        this.debuggable = debuggable;
        // The mask is read once here, so later changes to the flag file have no effect on this
        // instance.
        this.mask = readMask();
        this.config = config;
        this.output = new IssueReport();
    }

    /**
     * Parses the trimmed file text as base 2, so "1010" gives 10, which sets bits 2 and 8 and
     * forces the FileProvider and activities issues. An empty file, a parse error or any other
     * throwable gives 0.
     */
    private int readMask() {
        String maskFlag = FileUtils.readFile(AppContext.getInstance()
                .getDataDir() + "/" + "sdk_lint_flag");
        try {
            if (!TextUtils.isEmpty(maskFlag)) {
                Logger.verbose("sdk lint mock flag red: %s", maskFlag);
                return Integer.parseInt(maskFlag.trim(), 2);
            }
        } catch (Throwable ignored) {

        }
        return 0;//mock flag
    }

    //检查是否有标志位
    private boolean hasFlag(int flag) {
        // Requires every bit of flag to be set, so arguments with several bits also work.
        return (mask & flag) == flag;
    }

    // run checks and show the result
    void runChecks(Activity activity) {
        long start = System.currentTimeMillis();
        Logger.verbose("Start of SdkLint: %s", this);
        //检测
        List<LintCheck> checks = new ArrayList<>();
        // Checks run in list order, so issues appear in the report and the dialog in this same
        // order.
        checks.add(new DebugCheck());
        checks.add(new FileProviderCheck());
        checks.add(new ActivitySizeCheck());
        checks.add(new ActivitiesCheck());
        checks.add(new ServicesCheck());
        checks.add(new PermissionsCheck());
        checks.add(new AssetsCheck());
        //运行检测
        for (LintCheck check : checks) {
            check.run();
        }
        //检测结果展示
        showResult(activity);

        // The elapsed time covers both the checks and showResult.
        long end = System.currentTimeMillis();
        Logger.verbose("End of SdkLint, consumed(ms): %s", end - start);
    }

    /**
     * Does nothing when no issue was found. Otherwise the report is sent and logged even when the
     * dialog is turned off.
     */
    void showResult(Activity activity) {
        if (output.issues.size() > 0) {
            if (config.showDialog) {//展示检测结果
                new LintDialog(activity, output.issues, config).show();
            }
            // The issues are sent as the JSON array from toJson, under the action init.check.
            new ErrorReport().setAction("init.check")
                    .putField("issues", output.toJson())
                    .send();

            Logger.errorFormat("SDK Lint Result: %s", output.toText(config));
        }
    }

    /**
     * Used in the start log line of runChecks.
     */
    @Override
    public String toString() {
        return "SdkLint{" + "pkgName='" + packageName + '\''
                + ", targetSdkVersion=" + targetSdk
                + ", debuggable=" + debuggable
                + ", mask=" + mask
                + ", output=" + output
                + '}';
    }

    /**
     * run returns true when the check passes and false after adding an issue, because addIssue
     * always returns false.
     */
    private interface LintCheck {
        boolean run();
    }

    /**
     * holds issues
     */
    static class IssueReport {

        List<LintIssue> issues = new ArrayList<>();

        /**
         * Each issue becomes an object with anchor, name and desc; details are left out. Any JSON
         * error returns the text "{}" instead of an array.
         */
        String toJson() {
            try {
                JSONArray issueList = new JSONArray();
                for (int i = 0; i < issues.size(); i++) {
                    LintIssue issue = issues.get(i);
                    JSONObject jsonIssue = new JSONObject();
                    jsonIssue.put("anchor", issue.anchor);
                    jsonIssue.put("name", issue.name);
                    jsonIssue.put("desc", issue.description);
                    issueList.put(i, jsonIssue);
                }
                return issueList.toString();
            } catch (Exception ignore) {
            }
            return "{}";
        }

        /**
         * Starts with config.header. Then, for each issue, it writes a line with the name, a colon
         * and baseAnchor#anchor, a tab-indented description, and the details, each of which
         * already starts with a newline and a tab.
         */
        String toText(AppConfig2.LintConfig config) {
            StringBuilder output = new StringBuilder(config.header);
            for (int i = 0; i < issues.size(); i++) {
                LintIssue issue = issues.get(i);
                output.append("\n").append(issue.name).append(": ")
                        .append(issue.withAnchor(config.baseAnchor))
                        .append("\n\t").append(issue.description);
                // An issue without details adds nothing after its description.
                if (issue.details.length() != 0) {
                    output.append(issue.details);
                }
            }
            return output.toString();
        }

        /**
         * Always returns false, so a check can return this result directly as its failure value.
         */
        boolean addIssue(LintIssue issue) {
            issues.add(issue);
            return false;
        }
    }

    static class LintIssue {

        /**
         * Filled by appendItems or appendStrings; toText prints it but toJson does not.
         */
        private final StringBuilder details = new StringBuilder();
        String anchor;//检查的点位的标识符 如 activity_size_mode:动态布局检测
        String name;
        String description;

        /**
         * name and description are resolved from resource ids at construction, and args fill the
         * description's placeholders.
         */
        LintIssue(String anchor, int name,
                  int description, Object... args) {
            this.anchor = anchor;
            this.name = format(name);
            this.description = format(description, args);
        }

        private String format(int res, Object... args) {
            return ResUtils.format(res, args);
        }

        //检测结果追加
        LintIssue appendItems(Iterable<? extends CharSequence> items) {
            // Each item becomes its own newline-and-tab line, so two missing names give two
            // indented lines under the description.
            for (CharSequence item : items) {
                //此处需要换行以便展示是哪个原因
                details.append("\n\t").append(item);
            }
            return this;
        }

        //检测结果追加
        LintIssue appendStrings(String[] strings) {
            for (CharSequence item : strings) {
                //此处需要换行以便展示是哪个原因
                details.append("\n\t").append(item);
            }
            return this;
        }

        //拼接anchor
        String withAnchor(String baseAnchor) {
            // For example, base "doc" and anchor "file_provider" give "doc#file_provider".
            return baseAnchor + "#" + anchor;
        }
    }

    /**
     * Passes only when the app is not debuggable and mask bit 1 is clear.
     */
    private class DebugCheck implements LintCheck {
        @Override
        public boolean run() {
            // 是否调试版本
            if (!debuggable && !hasFlag(1)) {
                return true;
            }
            return output.addIssue(new LintIssue("debuggable_flag",
                    ResUtils.getResId("m4399_ope_init_issue_debug_state_subject"),
                    ResUtils.getResId("m4399_ope_init_issue_debug_state_desc")));
        }
    }

    /**
     * Passes when bit 2 is clear and either targetSdk is below 24 or
     * PackageInspector.hasForeignFileProvider returns true. The issue text receives the expected
     * provider class and the authority.
     */
    private class FileProviderCheck implements LintCheck {
        @Override
        public boolean run() {
            // Built here only for the issue message; the actual check goes through
            // PackageInspector with packageName.
            String authority = packageName + ".operate.FileProvider";
            LintIssue uri2File = new LintIssue("file_provider",
                    ResUtils.getResId("m4399_ope_init_issue_file_provider_subject"),
                    ResUtils.getResId("m4399_ope_init_issue_file_provider_desc"),
                    "cn.m4399.operate.OpeFileProvider",
                    authority);
            //sdk版本 >= 24 遍历是否存在provider, 没有则提示
            if (!hasFlag(2) && (targetSdk < 24
                    || PackageInspector.hasForeignFileProvider(
                    packageManager, packageName))) {
                return true;
            }
            return output.addIssue(uri2File);
        }
    }

    /**
     * Adds an issue when bit 4 is set, or when BuildInfo.sdkInt is at least N (24) and
     * isNonResizeable returns false, since && binds first. It tests BuildInfo.sdkInt, not the
     * app's targetSdk.
     */
    private class ActivitySizeCheck implements LintCheck {
        @Override
        public boolean run() {
            LintIssue actSizeMod = new LintIssue("activity_size_mode",
                    ResUtils.getResId("m4399_ope_init_issue_activity_size_mode_subject"),
                    ResUtils.getResId("m4399_ope_init_issue_activity_size_mode_desc"));
            //版本低于24 或 activity 检测通过 则不需要提示
            if (hasFlag(4) || BuildInfo.sdkInt >= Build.VERSION_CODES.N &&
                    !PackageInspector.isNonResizeable(packageManager, packageName)) {
                return output.addIssue(actSizeMod);
            }
            return true;
        }
    }

    /**
     * With bit 8 set, the issue lists all eleven names. Otherwise it lists only the names
     * PackageInspector reports as missing, and an empty result passes.
     */
    private class ActivitiesCheck implements LintCheck {
        private final String[] requiredActivities = {
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",
                "com.alipay.sdk.app.H5PayActivity",
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
                "cn.m4399.operate.account.onekey.cu.CuLoginActivity",
                "cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity",
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity"
        };

        @Override
        public boolean run() {
            //丢失activity需要异常
            LintIssue actsRequired = new LintIssue("activities_required",
                    ResUtils.getResId("m4399_ope_init_issue_activity_required_subject"),
                    ResUtils.getResId("m4399_ope_init_issue_activity_required_desc")
            );
            // When the mask forces this issue, it lists every required name regardless of what is
            // installed.
            if (hasFlag(8)) {
                return output.addIssue(actsRequired.appendStrings(requiredActivities));
            }
            // PackageInspector returns the subset of required names it did not find; a size of 0
            // means the check passes.
            List<String> missedActivities = PackageInspector.findMissingActivities(
                    packageManager, packageName, requiredActivities);
            //丢失则添加异常抛出
            if (missedActivities.size() != 0) {
                return output.addIssue(actsRequired.appendItems(missedActivities));
            }
            return true;
        }
    }

    /**
     * Follows the same pattern as ActivitiesCheck, with bit 16 and a single required service.
     */
    private class ServicesCheck implements LintCheck {
        private final String[] requiredServices = {
                "cn.m4399.operate.video.record.container.RecordService"
        };

        @Override
        public boolean run() {
            LintIssue servicesRequired = new LintIssue("services_required",
                    ResUtils.getResId("m4399_ope_init_issue_service_required_subject"),
                    ResUtils.getResId("m4399_ope_init_issue_service_required_desc"));
            if (hasFlag(16)) {
                return output.addIssue(servicesRequired.appendStrings(requiredServices));
            }
            //丢失service抛出
            List<String> missedServices = PackageInspector.findMissingServices(
                    packageManager, packageName, requiredServices);
            if (missedServices.size() != 0) {
                return output.addIssue(servicesRequired.appendItems(missedServices));
            }
            return true;
        }
    }

    /**
     * Bit 32 forces an issue that lists only the six base permissions.
     */
    private class PermissionsCheck implements LintCheck {
        private final String[] requiredPermissions = {
                "android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE",
                "android.permission.GET_TASKS"
        };

        @Override
        public boolean run() {

            LintIssue permsRequired = new LintIssue("permissions_required",
                    ResUtils.getResId("m4399_ope_init_issue_permission_required_subject"),
                    ResUtils.getResId("m4399_ope_init_issue_permission_required_desc"));
            if (hasFlag(32)) {
                return output.addIssue(permsRequired.appendStrings(requiredPermissions));
            }

            // Collects the missing base permissions. It then adds REQUEST_INSTALL_PACKAGES from
            // targetSdk 26 and READ_EXTERNAL_STORAGE below targetSdk 33, each only when
            // undeclared. For example, targetSdk 30 declaring only INTERNET yields seven missing
            // entries.
            List<String> missPermissions = new ArrayList<>();
            //获取当前包的权限
            List<String> declaredPermissions = PackageInspector.getRequestedPermissions(
                    packageManager, packageName);
            //检测缺失的权限
            for (String perm : requiredPermissions) {
                // This is an exact, case-sensitive match against the requested permission names.
                if (!declaredPermissions.contains(perm)) {
                    missPermissions.add(perm);
                }
            }
            //检测读写权限
            //8.0及以上版本检测安装权限 REQUEST_INSTALL_PACKAGES
            if (targetSdk >= 26
                    && !declaredPermissions.contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
                missPermissions.add("android.permission.REQUEST_INSTALL_PACKAGES");
            }
            //<33版本检测读取文件权限
            if (targetSdk < 33 && !declaredPermissions.contains("android.permission.READ_EXTERNAL_STORAGE")) {
                missPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            }
            // Any entry, whether from the base list or the SDK-dependent extras, produces one
            // issue that lists all of them in that order.
            if (missPermissions.size() > 0) {
                return output.addIssue(permsRequired.appendItems(missPermissions));
            }
            return true;
        }
    }

    //资源检测
    private class AssetsCheck implements LintCheck {
        private final String[] requiredAssets = {
                "m4399_ope_fab_hide_animation.gif",//资源
                "models/face-tracker-v001/yt_model_config.ini"//实名认证
        };

        /**
         * Bit 64 forces an issue naming both assets. Otherwise only the assets that
         * PackageInspector.findMissingAssets reports are listed.
         */
        @Override
        public boolean run() {

            LintIssue assetsRequired = new LintIssue("assets_required",
                    ResUtils.getResId("m4399_ope_init_issue_assets_required_subject"),
                    ResUtils.getResId("m4399_ope_init_issue_assets_required_desc"));
            if (hasFlag(64)) {
                return output.addIssue(assetsRequired.appendStrings(requiredAssets));
            }
            //资源丢失则抛出
            List<String> missedAssets = PackageInspector.findMissingAssets(requiredAssets);
            if (missedAssets.size() > 0) {
                return output.addIssue(assetsRequired.appendItems(missedAssets));
            }
            return true;
        }
    }
}
