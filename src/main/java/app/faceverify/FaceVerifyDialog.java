/*
 * Shows the outcome of a face verification (success, failure or maintenance) in a dialog built
 * from a FaceVerifyInfo. The constructor sets the layout, a width that depends on orientation, and
 * the two bottom buttons. initView then picks the status image, decides which of the account row,
 * close icon and spacer view are visible, and fills the styled title, body and optional link.
 * Links tapped inside the styled text come back through onResult and go to JumpHandler. The click
 * setters only store listeners, which initView attaches later.
 */
package app.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.operate.ui.JumpHandler;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.DeviceManager;
import app.faceverify.FaceVerifyHelper.FaceStatus;
import result.Result;
import app.ui.BaseDialog;
import app.ui.ContentDialog;

/**
 * 实名认证状态弹窗： 展示实名认证 成功/失败/维护 信息
 */
public class FaceVerifyDialog extends ContentDialog implements ResultCallback5<String> {

    /**
     * Supplies every label, text and status code the dialog shows. Its button objects are created
     * when the field is initialised, so they are never null here.
     */
    private final FaceVerifyInfo info;
    /**
     * These three listeners are read only in initView, so the setters must be called before
     * initView runs or the views get a null listener.
     */
    private View.OnClickListener closeClickListener;
    private View.OnClickListener doubtClickListener;
    private View.OnClickListener accountClickListener;

    public FaceVerifyDialog(
            Activity activity, FaceVerifyInfo info,
            DialogInterface.OnClickListener primaryListener,
            DialogInterface.OnClickListener secondaryListener) {
        // Portrait mode takes the 304 width dimension and landscape takes the 404 one. The button
        // labels come from info, so info must not be null.
        super(activity,
                new BaseDialog.DialogBuilder()
                        .contentRes(ResUtils.getLayoutId("m4399_ope_face_verify_status"))
                        .width(ResUtils.getDimenPixels(
                                DeviceManager.getInstance().getNetworkSwitch().isPortrait() ?
                                        "m4399_ope_dialog_width_304" : "m4399_ope_dialog_width_404"))
                        .primaryButton(info.primaryButton.name, primaryListener)
                        .secondaryButton(info.secondaryButton.name, secondaryListener));

        this.info = info;

        // The owner activity is what onResult later passes to JumpHandler.
        setOwnerActivity(activity);
    }

    @Override
    public void onResult(Result<String> data) {
        // AlignTextView calls this when a link label is tapped. The string it passes goes to
        // JumpHandler together with this dialog.
        JumpHandler.handleUrlAction(getOwnerActivity(), this, data.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each focus change hides the placeholder again and shows it 500 ms later.
        super.onWindowFocusChanged(hasFocus);
        // 先隐藏占位视图，延迟 500ms 后再显示
        final View placeholder = findViewById(ResUtils.getViewId("m4399_ope_id_fv_placeholder"));
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    protected void initView() {
        View accountLY = findViewById(ResUtils.getViewId("m4399_ope_id_fv_ll_account"));
        TextView accountTV = (TextView) findViewById(
                ResUtils.getViewId("m4399_ope_id_fv_tv_account"));
        View closeIV = findViewById(ResUtils.getViewId("m4399_ope_id_fv_iv_close"));
        View phantomView = findViewById(ResUtils.getViewId("m4399_ope_id_fv_view_placeholder"));
        ImageView statusIV = (ImageView) findViewById(ResUtils.getViewId("m4399_ope_id_fv_iv_status"));
        // Only codes 1, 2 and 0 set an image. The limit code 3, or the default 4 when no icon was
        // parsed, leaves the ImageView as the layout defines it.
        if (info.status == FaceStatus.success.getCode()) {
            statusIV.setImageResource(ResUtils.getDrawableId("m4399_ope_face_verify_success"));
        } else if (info.status == FaceStatus.fail.getCode()) {
            statusIV.setImageResource(ResUtils.getDrawableId("m4399_ope_face_verify_failure"));
        } else if (info.status == FaceStatus.maintain.getCode()) {
            statusIV.setImageResource(ResUtils.getDrawableId("m4399_ope_face_verify_maintenance"));
        }

        AlignTextView infoTV = (AlignTextView) findViewById(ResUtils.getViewId("m4399_ope_id_fv_atv_status"));
        AlignTextView contentTV = (AlignTextView) findViewById(
                ResUtils.getViewId("m4399_ope_id_fv_atv_narrative"));
        TextView doubtTV = (TextView) findViewById(ResUtils.getViewId("m4399_ope_id_fv_tv_doubt"));

        // The row appears only when the change-account button has a name. A null or empty name
        // hides it.
        accountLY.setVisibility(TextUtils.isEmpty(info.changeAccountButton.name) ?
                View.GONE : View.VISIBLE);
        accountTV.setText(info.changeAccountButton.name);
        accountLY.setOnClickListener(accountClickListener);
        // With no close function, the icon stays INVISIBLE and keeps its space when the account
        // row shows, and is GONE otherwise. For example, no account name and no func give GONE.
        if (TextUtils.isEmpty(info.closeButton.func)) {
            closeIV.setVisibility(accountLY.getVisibility() == View.VISIBLE ?
                    View.INVISIBLE : View.GONE);
        } else {
            closeIV.setVisibility(View.VISIBLE);
        }

        // The spacer shows only when the close icon is GONE, so in the example above it takes the
        // icon's place.
        phantomView
                .setVisibility(closeIV.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        closeIV.setOnClickListener(closeClickListener);

        infoTV.setStyledText(info.title, ResUtils.color("m4399_ope_color_333333"),
                4.5f, 16);
        contentTV.setStyledText(info.content, ResUtils.color("m4399_ope_color_333333"),
                4.0f, 14);
        // The link name is parsed as HTML. The doubt listener is attached only when a name exists.
        if (TextUtils.isEmpty(info.link.name)) {
            doubtTV.setVisibility(View.GONE);
        } else {
            doubtTV.setVisibility(View.VISIBLE);
            doubtTV.setText(Html.fromHtml(info.link.name));
            doubtTV.setOnClickListener(doubtClickListener);
        }
        // Both text views report tapped link labels to onResult.
        infoTV.setOnALabelClick(this);
        contentTV.setOnALabelClick(this);
    }

    public FaceVerifyDialog setCloseClickListener(View.OnClickListener closeClickListener) {
        this.closeClickListener = closeClickListener;
        return this;
    }

    public FaceVerifyDialog setDoubtClickListener(View.OnClickListener doubtClickListener) {
        this.doubtClickListener = doubtClickListener;
        return this;
    }

    public FaceVerifyDialog setAccountClickListener(View.OnClickListener accountClickListener) {
        this.accountClickListener = accountClickListener;
        return this;
    }
}
