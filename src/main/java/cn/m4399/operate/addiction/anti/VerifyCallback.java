/*
 * Handles the confirm-popup configuration for an under-18 ID. On success it shows a ConfirmDialog
 * whose confirm button retries verification and whose cancel button brings the auth dialog back.
 * On failure it submits directly. It keeps the verify arguments for RetryClickListener.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.ConfirmPopupConfig;
import cn.m4399.operate.ResultCallback5;
import result.Result;
import app.ui.BaseDialog;

class VerifyCallback implements ResultCallback5<ConfirmPopupConfig> {
    final Activity activity;
    final String name;
    final String idCard;
    final RealNameAuthDialog dialog;
    final ResultCallback5 callback;

    VerifyCallback(Activity activity, String name, String idCard,
                   RealNameAuthDialog dialog, ResultCallback5 callback) {
        this.activity = activity;
        this.name = name;
        this.idCard = idCard;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<ConfirmPopupConfig> result) {
        if (result.isSuccess()) {
            ConfirmPopupConfig resp = result.getData();

            // The cancel button calls cancel(), which fires the cancel listener below and reshows
            // the auth dialog.
            BaseDialog.DialogBuilder dialogBuilder = new BaseDialog.DialogBuilder()
                    .setPositive(resp.getConfirmButton().getText(), new RetryClickListener(this))
                    .setNegative(resp.getCancelButton().getText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            ConfirmDialog dialog = new ConfirmDialog(activity, dialogBuilder,
                    resp.getTitle(), resp.getContent());
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VerifyCallback.this.dialog.show();
                }
            });
            dialog.show();
            // The auth dialog is hidden, not dismissed, so that cancelling the popup or a failed
            // submit can show it again.
            this.dialog.hide();
        } else {
            // Without a popup configuration, verify runs again. Its under-18 flag is already off,
            // so this call posts straight to the server.
            RealNameVerifier.verify(activity, name, idCard, dialog, null, callback);
        }
    }
}
