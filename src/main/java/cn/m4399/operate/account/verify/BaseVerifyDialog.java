/*
 * Shared base for the verification dialogs. It forces full width and a full-screen, no-title
 * theme, and it keeps the caller's result callback for subclasses. In initView it applies
 * immersive styling and adds a navigation bar whose return button closes the dialog and reports a
 * cancel result. Subclasses call super.initView() before binding their own views.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import result.Result;
import app.ui.BaseDialog;
import app.ui.NavigationBar;

abstract class BaseVerifyDialog extends BaseDialog {
    protected final ResultCallback5<VerifyResult> callback;

    public BaseVerifyDialog(Activity activity, DialogBuilder builder,
                            ResultCallback5<VerifyResult> callback) {
        // The caller's builder gets width -1, the value of Android's MATCH_PARENT constant, and
        // the full-screen theme before BaseDialog receives it.
        super(activity, builder.width(-1)
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.callback = callback;
        setOwnerActivity(activity);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        ImmersiveHelper.applyToDialog(this);

        View containerLayout = findViewById(ResUtils.id("m4399_ope_fragment_container"));
        new NavigationBar(containerLayout)
                .setTitle(ResUtils.string("m4399_ope_verify_dialog_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The qualified super call runs BaseDialog's dismiss directly, so a
                        // subclass override of dismiss is skipped. The callback then gets a failed
                        // result with code 3 and the cancel text.
                        BaseVerifyDialog.super.dismiss();
                        callback.onResult(new Result<VerifyResult>(3,
                                false, ResUtils.string("m4399_ope_verify_cancelled")));
                    }
                });
    }
}
