/*
 * Shows the agreement text from an AgreementInfo in a two-button dialog and turns each button's
 * configured action into a Result for the caller. A button's "func" selects what happens. "cancel"
 * reports code 1. "ok" checks the network, records the accepted protocol and reports success.
 * "kill_process" reports code 5. Links in the text are forwarded to JumpHandler. The
 * "key_need_agree" preference is set when the dialog is built and cleared only by a successful
 * "ok".
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import app.ui.BaseDialog;
import app.ui.ContentDialog;
import result.Result;
import app.operate.ui.JumpHandler;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.AppConfig2;
import cn.m4399.operate.component.MaxHeightScrollView;

/**
 * 协议对话框
 */
class AgreementDialog extends ContentDialog implements ResultCallback5<String> {
    /**
     * Parsed agreement content; initView reads its title, content and read text.
     */
    private final AgreementInfo info;

    /**
     * Button labels are parsed as HTML. A null or empty name gives a null label. Each click hands
     * that button's func string and the caller's callback to onAgreementAction.
     */
    AgreementDialog(Activity owner, final AgreementInfo info, final ResultCallback5<Void> callback) {
        super(owner, new BaseDialog.DialogBuilder()
                .setLayout(ResUtils.layout("m4399_ope_account_agreement_dialog"))
                .setWidth(ResUtils.dimen("m4399_dialog_width_medium"))
                .setNegativeButton(TextUtils.isEmpty(info.cancelName) ? null : Html.fromHtml(info.cancelName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                onAgreementAction(dlg, info.cancelFunc, callback);
                            }
                        }).setPositiveButton(TextUtils.isEmpty(info.okName) ? null : Html.fromHtml(info.okName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                onAgreementAction(dlg, info.okFunc, callback);
                            }
                        }));
        setOwnerActivity(owner);
        this.info = info;
        // Marks agreement as pending as soon as the dialog exists. Only the "ok" path, with an
        // agreement config present, sets it back to false.
        SharedPrefs.saveBoolean("key_need_agree", true);
    }

    /**
     * Reads the init config before the switch, because only the "ok" branch needs it. A func
     * matching none of the three cases does nothing: the dialog stays open and no callback is
     * sent.
     */
    private static void onAgreementAction(DialogInterface dlg, String func,
                                          ResultCallback5<Void> callback) {
        AppConfig2 cfg = DeviceManager.getInstance().getInitState();
        switch (func) {
            case "cancel": {
                dlg.dismiss();
                Result<Void> result = new Result<>(1, false,
                        ResUtils.string("m4399_ope_account_login_disagreement"));
                callback.onResult(result);
            }
            break;
            case "ok": {
                // With no network, it shows a toast and returns before dismissing, so the dialog
                // stays up, the user can press again, and the callback is not called.
                if (!SystemChecks.isNetworkAvailable()) {
                    UiHelper.showToast(ResUtils.string("m4399_ope_share_pic_down_error"));
                    return;
                }
                dlg.dismiss();
                // Without an init config or agreement config, it skips saving, the cache reset and
                // the upload.
                if (cfg != null && cfg.agreement != null) {
                    SharedPrefs.saveString("key_auth_agreement_protocol", cfg.agreement.protocol);
                    SharedPrefs.saveBoolean("key_need_agree", false);
                    DeviceManager.getInstance().resetDeviceCache();
                    // 发送上传协议请求
                    AgreementProtocol.uploadAgreement(cfg.agreement.protocol);
                }
                // Sent whether or not the protocol was recorded; the handlers treat success as
                // acceptance.
                callback.onResult(Result.SUCCESS);
            }
            break;
            // Code 5 is the value the AccountFlows result handlers treat as a request to exit the
            // app.
            case "kill_process": {
                dlg.dismiss();
                Result<Void> result = new Result<>(5, false,
                        ResUtils.string("m4399_ope_quit_game"));
                callback.onResult(result);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onResult(Result<String> result) {
        // Registered with the three text views in initView. A tapped link's data is passed to
        // JumpHandler with this dialog and its owner activity.
        JumpHandler.handleUrlAction(getOwnerActivity(), this, result.data());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On every focus change the placeholder view is hidden, then shown again 500 ms later.
        final View dummy = findViewById(ResUtils.id("m4399_ope_id_agreement_placeholder"));
        dummy.setVisibility(View.GONE);
        dummy.postDelayed(new Runnable() {
            @Override
            public void run() {
                dummy.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    protected void initView() {
        MaxHeightScrollView maxHeightScrollView =
                findViewById(ResUtils.id("m4399_ope_id_msv_read"));
        // Caps the read-text scroll area at 70 dp converted to pixels; at a display density of 3.0
        // that is 210 px.
        maxHeightScrollView.setMaxHeightIntValue((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 70, ResUtils.resources().getDisplayMetrics()));

        AlignTextView ATVTitle = findViewById(ResUtils.id("m4399_ope_id_atv_title"));
        AlignTextView ATVContent = findViewById(ResUtils.id("m4399_ope_id_atv_content"));
        AlignTextView ATVRead = findViewById(ResUtils.id("m4399_ope_id_atv_read"));

        ATVTitle.setContent(info.title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        ATVContent.setContent(info.content, ResUtils.color("m4399_ope_color_333333"), 4.0f, 14);
        ATVRead.setContent(info.readText, ResUtils.color("m4399_ope_color_666666"), 4.0f, 10);

        // Registering this dialog on all three views sends a link tapped anywhere in the dialog
        // through onResult.
        ATVTitle.setOnALabelClick(this);
        ATVContent.setOnALabelClick(this);
        ATVRead.setOnALabelClick(this);
    }
}
