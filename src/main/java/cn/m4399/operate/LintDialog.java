package cn.m4399.operate;

import android.app.Activity;
import android.app.AlertDialog;

import cn.m4399.operate.provider.AppConfig2;

import java.util.List;

/**
 * Shows the integration self-check's issues to the developer: the config's header, then each
 * issue with its link into the integration guide and what is missing.
 */
class LintDialog extends AlertDialog {
    LintDialog(Activity activity, List<SdkLint.LintIssue> issues, AppConfig2.LintConfig config) {
        super(activity);
        // The issues are copied into a fresh report, so the text carries the config's header.
        SdkLint.IssueReport report = new SdkLint.IssueReport();
        report.issues.addAll(issues);
        setMessage(report.toText(config));
        // A null listener: OK only closes the dialog.
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (OnClickListener) null);
    }
}
