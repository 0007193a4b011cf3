package zendezo.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import app.ui.BaseDialog;

import cn.m4399.operate.Processor;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.VoidCallback;

import result.Result;

/**
 * The dialog that appears when a network error occurred.
 * If it is already showing, a toast notice is shown to the user instead.
 *
 * @param <T> Type of the result's content.
 */
public class NetworkErrorDialog<T> extends app.operate.ui.NetworkErrorDialog
        implements ResultHandler<T> {

    public NetworkErrorDialog(Activity activity,
                              final VoidCallback callback) {
        super(activity, new BaseDialog.DialogBuilder()
                .setButton(ResUtils.getString("m4399_action_retry"), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onInvoke();
                    }
                }));
    }

    /**
     * Only network errors are intercepted. Any other result, including non-network failures,
     * closes the dialog and goes to the processor.
     */
    @Override
    public void handleResult(Result<T> result, Processor<T> processor) {
        if (result.isNetworkError()) {
            // A repeated network error while the dialog is already shown produces a toast instead
            // of a second show().
            if (isShowing()) {
                UiHelper.showToastText(ResUtils.getString("m4399_ope_network_error"));
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                dismiss();
            }
            processor.process(result);
        }
    }
}
