package zendezo.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import app.ui.BaseDialog;
import ui.MessageDialog;

import cn.m4399.operate.Processor;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.VoidCallback;

import result.Result;

/**
 * Dialog shown when a {@link Result} is not successful. Its retry button runs the
 * {@code callback}; a successful result dismisses the dialog and is passed on to the processor.
 *
 * @param <T> Type of the result's content.
 */
public class ResultFailureDialog<T> extends MessageDialog implements ResultHandler<T> {

    /**
     * The dialog cannot be cancelled, so the user can only leave it through retry. The retry
     * button just invokes the callback and does not dismiss the dialog itself.
     */
    public ResultFailureDialog(Activity activity,
                               final VoidCallback callback) {
        super(activity, new BaseDialog.DialogBuilder()
                .setWidth(ResUtils.getDimen("m4399_dialog_width_304"))
                .setTitle(ResUtils.getString("m4399_ea_al_result_handler_failure_dialog_title"))
                .setCancelable(false)
                .setButton(ResUtils.getString("m4399_action_retry"), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onInvoke();
                    }
                }), ResUtils.getString("m4399_ea_al_result_handler_failure_dialog_message"));
    }

    /**
     * A failure only shows the dialog and does not call the processor. A success closes the dialog
     * if it is open and then always forwards the result.
     */
    @Override
    public void handleResult(Result<T> result, Processor<T> processor) {
        if (!result.isSuccess()) {
            show();
        } else {
            if (isShowing()) {
                dismiss();
            }
            processor.process(result);
        }
    }
}
