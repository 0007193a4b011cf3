/*
 * Shows an anti-addiction tip dialog built from a notice. initViews renders the title, content and
 * age tip as styled HTML. Any link tapped in them comes back through onResult, which hands the URL
 * to JumpHandler together with the owner activity. Touches go to the network switch before normal
 * handling.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.view.MotionEvent;

import floatball.AssistController;
import cn.m4399.operate.FuncNotice;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.DeviceManager;
import app.operate.ui.JumpHandler;
import result.Result;
import app.ui.BaseDialog;

class AntiTipDialog extends SecondaryDialog implements ResultCallback5<String> {

    private final FuncNotice dialogInfo;

    AntiTipDialog(Activity activity, FuncNotice dialogInfo, BaseDialog.DialogBuilder builder) {
        super(activity, builder);

        this.dialogInfo = dialogInfo;

        // Outside taps do not close the dialog. The owner activity set here is what onResult later
        // passes to JumpHandler.
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);
    }

    // 富文本链接点击回调
    @Override
    public void onResult(Result<String> result) {
        JumpHandler.handleUrlAction(getOwnerActivity(), this, result.getData());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The network switch sees every touch first; the default result is still returned.
        DeviceManager.getInstance().getNetworkSwitch().onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void initViews() {
        AlignTextView titleText = findViewById(ResUtils.getId("m4399_ope_id_atv_title"));
        AlignTextView contentText = findViewById(ResUtils.getId("m4399_ope_id_atv_destroy"));
        AlignTextView ageTipText = findViewById(ResUtils.getId("m4399_ope_id_atv_tip"));

        titleText.setHtml(dialogInfo.title,
                ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        contentText.setHtml(dialogInfo.content,
                ResUtils.color("m4399_ope_color_ffa92d"), 4.0f, 14);
        ageTipText.setHtml(dialogInfo.tips,
                ResUtils.color("m4399_ope_color_bbbbbb"), 3.0f, 12);
        titleText.setOnALabelClick(this);
        contentText.setOnALabelClick(this);
        ageTipText.setOnALabelClick(this);
        // Each time the views are built, the network switch's ANTI trigger is dismissed.
        DeviceManager.getInstance().getNetworkSwitch()
                .dismissTrigger(AssistController.Trigger.ANTI);
    }
}
