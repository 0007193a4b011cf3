/*
 * Chooses and shows the verification dialog for a parsed VerifyModel. Its type selects an error
 * popup, SmVerifyDialog, an email dialog, a phone dialog or SMS verification. Each dialog receives
 * the caller's callback to report its result.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.provider.DeviceManager;
import result.Result;
import app.ui.BaseDialog;
import ui.MessageDialog;

public class VerifyDialogFactory {

    /**
     * The popup attaches to DeviceManager's current activity, not the activity passed to show. Its
     * only button acts on buttonFunc: "kill_process" destroys the anti tool and exits the app,
     * "exit_popup" just dismisses, and any other value does nothing here.
     */
    private Dialog buildPopup(final VerifyModel verifyModel) {
        Activity topActivity = DeviceManager.getInstance().getActivity();
        return new MessageDialog(topActivity, new BaseDialog.DialogBuilder()
                .message(verifyModel.content)
                .positive(verifyModel.buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (verifyModel.buttonFunc.equals("kill_process")) {
                            dialog.dismiss();
                            DeviceManager.getInstance().getAntiTool().destroy();
                            AppUtils.exitApp(DeviceManager.getInstance().getActivity());
                        } else if (verifyModel.buttonFunc.equals("exit_popup")) {
                            dialog.dismiss();
                        }
                    }
                }));
    }

    public void show(Activity activity,
                     VerifyModel verifyModel,
                     String phone,
                     ResultCallback5<VerifyResult> callback) {
        Dialog dialog;
        switch (verifyModel.type) {
            // Type 5 reports failure code 104 with the model's message to the callback at once,
            // before the popup is even shown.
            case 5:
                // 直接返回错误信息
                callback.onResult(new Result<VerifyResult>(104,
                        false, verifyModel.message));
                dialog = buildPopup(verifyModel);
                break;
            case 4:
                dialog = new SmVerifyDialog(activity, verifyModel.url, verifyModel.abId, callback);
                break;
            case 3:
                dialog = new EmailVerifyDialog(activity, verifyModel.url, callback);
                break;
            case 2:
                dialog = new PhoneVerifyDialog(activity, verifyModel.url, callback);
                break;
            // Any other type, including 1 from VerifyModel's default mapping, falls through to SMS
            // verification with the caller's phone.
            default:
                // 短信验证
                dialog = new SmsVerifyDialog(activity, phone, callback);
                break;
        }

        // An exception thrown by show is printed and not rethrown.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
