package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

/**
 * A dialog with a title, a message or content layout, and positive / negative buttons, bound from
 * the builder before the subclass hooks run. The builder's layout replaces the standard one and
 * keeps whichever of its views (same ids) it needs; views it leaves out are skipped.
 */
public class ContentDialog extends BaseDialog {

    public ContentDialog(Activity activity, DialogBuilder builder) {
        super(activity, builder.layout != 0 ? builder
                : builder.layout(ResUtils.layout("m4399_ope_support_dialog_content")));
    }

    @Override
    void onContentSet() {
        CharSequence title = builder.getTitle(getContext());
        TextView titleView = findViewById(ResUtils.id("m4399_ope_id_tv_title"));
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        setText(ResUtils.id("m4399_id_tv_dialog_title"), title);
        ViewGroup content = findViewById(ResUtils.id("m4399_ope_id_fl_content"));
        if (builder.contentLayout != 0 && content != null) {
            content.removeAllViews();
            LayoutInflater.from(getContext()).inflate(builder.contentLayout, content, true);
        }
        CharSequence message = builder.getMessage(getContext());
        if (message != null) {
            setText(ResUtils.id("m4399_ope_id_tv_message"), message);
            setText(ResUtils.id("m4399_component_tv_message"), message);
        }
        bindButton(ResUtils.id("m4399_id_tv_positive"), builder.positive, DialogInterface.BUTTON_POSITIVE);
        bindButton(ResUtils.id("m4399_id_tv_negative"), builder.negative, DialogInterface.BUTTON_NEGATIVE);
        setVisible(ResUtils.id("m4399_id_stub_vertical_divider"), builder.positive != null && builder.negative != null);
        if (builder.closeable) {
            addButton(ResUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        setupButtons();
        onBindViews();
    }

    /** A button without a listener dismisses the dialog; one without text is hidden. */
    private void bindButton(int id, final Button button, final int which) {
        View view = findViewById(id);
        if (view == null) {
            return;
        }
        if (button == null) {
            view.setVisibility(View.GONE);
            return;
        }
        ((TextView) view).setText(button.text(getContext()));
        addButton(id, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (button.listener != null) {
                    button.listener.onClick(ContentDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    /** Shows the view with that id and has it call the listener. */
    protected void addButton(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(listener);
        }
    }

    /** For more buttons than the builder's two, added with addButton. */
    protected void setupButtons() {
    }

    protected void onBindViews() {
    }
}
