/*
 * A wrap-content dialog with an animated progress indicator and an optional message. Both
 * constructors use the same layout, width and theme: one resolves a string resource, the other
 * takes the text directly. initData writes the message only when it is not empty, and initView
 * starts ImageAnimator on the indicator with the progress color. show builds and shows the dialog
 * in one call and returns it so the caller can dismiss it.
 */
package app.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.ImageAnimator;
import cn.m4399.operate.ResUtils;

public class ProgressDialog extends BaseDialog {
    private final CharSequence message;

    public ProgressDialog(Activity context, int resId) {
        super(context,
                new BaseDialog.DialogBuilder().layout(ResUtils.layout("m4399_ope_support_dialog_progress_layout"))
                        .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .theme(ResUtils.style("m4399.Theme.Dialog.Base")));

        // The string is resolved at construction, so later locale changes do not affect an
        // existing dialog.
        message = ResUtils.getString(resId);
    }

    public ProgressDialog(Activity context, CharSequence msg) {
        super(context,
                new BaseDialog.DialogBuilder().layout(ResUtils.layout("m4399_ope_support_dialog_progress_layout"))
                        .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .theme(ResUtils.style("m4399.Theme.Dialog.Base")));

        message = msg;
    }

    public static ProgressDialog show(Activity context, int resId) {
        ProgressDialog progress = new ProgressDialog(context, resId);

        progress.show();
        return progress;
    }

    @Override
    protected void initData() {
        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            setText(ResUtils.id("m4399_id_tv_progress_message"), message);
        }
    }

    @Override
    protected void initView() {
        final ImageView cpb = (ImageView) findViewById(ResUtils.id("m4399_id_iv_cpb"));

        // The color is read from resources each time the view is set up and passed to the
        // animator.
        int color = ResUtils.getColor(ResUtils.color("m4399_color_progress"));
        ImageAnimator.start(cpb, color, 0);
    }
}
