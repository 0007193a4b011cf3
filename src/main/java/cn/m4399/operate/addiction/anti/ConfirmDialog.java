/*
 * Shows a confirmation dialog whose title and body are drawn in AlignTextView labels, with the
 * confirm layout set on the builder before the superclass is built. Links tapped inside either
 * label come back as a Result<String> in onResult, which passes the URL to JumpHandler together
 * with the owner activity.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.component.AlignTextView;

import result.Result;
import app.ui.BaseDialog;
import app.operate.ui.JumpHandler;

class ConfirmDialog extends SecondaryDialog implements ResultCallback5<String> {

    private final String title;
    private final String content;

    ConfirmDialog(Activity owner, BaseDialog.DialogBuilder builder, String title, String content) {
        super(owner, builder.setLayout(ResUtils.layout("m4399_ope_atv_confirm_dialog")));
        // The owner activity is read again in onResult, so it has to be set here, before any link
        // can be tapped.
        setOwnerActivity(owner);

        this.title = title;
        this.content = content;
    }

    @Override
    protected void initViews() {
        AlignTextView atvTitle = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView tvContent = (AlignTextView) findViewById(ResUtils.id("m4399_ope_id_atv_content"));

        atvTitle.setContent(title, ResUtils.color("m4399_ope_color_333333"),
                4.5F, 16);
        tvContent.setContent(content, ResUtils.color("m4399_ope_color_666666"),
                2, 14);

        atvTitle.setOnALabelClick(this);
        tvContent.setOnALabelClick(this);
    }

    @Override
    public void onResult(Result<String> result) {
        // The dialog passes itself along with the URL, so JumpHandler can act on the dialog that
        // the link came from.
        JumpHandler.handleUrlAction(getOwnerActivity(), this, result.data());
    }
}
