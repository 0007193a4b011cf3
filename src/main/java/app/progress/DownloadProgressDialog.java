/*
 * Shows download progress as a bar plus a whole-number percentage label. The max and progress
 * values live in fields, so setters called before initView are kept and pushed into the bar once
 * it has been looked up. Each setter stores its value, applies it to the bar if there is one, and
 * refreshes the label.
 */
package app.progress;

import android.app.Activity;
import android.widget.ProgressBar;

import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.ResUtils;

import java.util.Locale;

public class DownloadProgressDialog extends ContentDialog {
    private ProgressBar progressBar;
    /**
     * Defaults to a 0..100 scale, so setProgress alone works as a percentage until setMax changes
     * the scale.
     */
    private int max = 100;
    private int progress = 0;

    public DownloadProgressDialog(Activity context, BaseDialog.DialogBuilder builder) {
        super(context, builder);
    }

    private void updateLabel() {
        // Rounds the share of max to a whole percent; for example progress 1 of max 3 gives 33.33,
        // which shows as 33. A max of 0 shows 100 rather than dividing by zero.
        int p = max == 0 ? 100 : Math.round(progress * 100F / max);

        setText(ResUtils.id("m4399_ope_id_tv_progress"), String.format(Locale.CHINA, "%d", p) + "%");
    }

    private void applyMax() {
        // progressBar is null until initView runs, so earlier calls only store the value and
        // initView applies it later.
        if (null != progressBar) progressBar.setMax(max);
    }

    private void applyProgress() {
        if (null != progressBar) progressBar.setProgress(progress);
    }

    @Override
    protected void initView() {
        // After the bar is found, max must be applied before progress so the progress is clamped
        // against the intended scale rather than the bar's previous one.
        progressBar = (ProgressBar) findViewById(ResUtils.id("m4399_ope_id_pb_progress"));

        applyMax();
        applyProgress();
        updateLabel();
    }

    public void setMax(int max) {
        this.max = max;

        applyMax();
        updateLabel();
    }

    public void setProgress(int progress) {
        this.progress = progress;

        applyProgress();
        updateLabel();
    }

    public int getMax() {
        return max;
    }
}
