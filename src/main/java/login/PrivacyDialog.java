/*
 * Dialog that asks the user to accept the privacy policy. Its layout comes from the
 * PrivacyPolicyConfig, and the subclass decides what confirming and tapping a policy link do.
 * Cancel only dismisses the dialog.
 */
package login;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ClickableTextBuilder;
import cn.m4399.operate.PrivacyInfo;
import cn.m4399.operate.PrivacyPolicyConfig;
import cn.m4399.operate.ResUtils;

/**
 * User privacy policy alert
 *
 */
public abstract class PrivacyDialog extends Dialog {
    private final PrivacyPolicyConfig config;
    private final int layoutRes;

    public PrivacyDialog(Activity activity, PrivacyPolicyConfig config) {
        super(activity, ResUtils.getStyleId("ct_account_dialog_theme"));
        // The layout is read at construction. It must contain views with the ids looked up in
        // onCreate.
        layoutRes = config.getPrivacyDialogRes();
        this.config = config;
        setOwnerActivity(activity);
    }

    public abstract void onConfirm();

    public abstract void onPrivacyClick(Activity activity, PrivacyInfo.UrlPrivacy urlPrivacy);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);

        findViewById(ResUtils.getViewId("ct_account_dialog_cancel"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        findViewById(ResUtils.getViewId("ct_account_dialog_confirm"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onConfirm runs before dismiss, while the dialog is still showing.
                        onConfirm();
                        dismiss();
                    }
                });

        TextView privacy = (TextView) findViewById(ResUtils.getViewId("ct_account_dialog_privacy"));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        // LinkMovementMethod lets the clickable spans receive taps. The transparent highlight
        // stops a tapped link from drawing a colored background.
        privacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        // Spans built from the config report clicks with the dialog's owner activity, which the
        // constructor set, and route them to onPrivacyClick.
        CharSequence cs = new ClickableTextBuilder() {
            @Override
            public Activity findActivity(View widget) {
                return PrivacyDialog.this.getOwnerActivity();
            }

            @Override
            protected void onSpanClick(Activity activity, PrivacyInfo.UrlPrivacy urlPrivacy) {
                PrivacyDialog.this.onPrivacyClick(activity, urlPrivacy);
            }
        }.buildText(config);
        privacy.setText(cs);
    }
}
