package ui;

import android.app.Activity;

import app.ui.BaseDialog;
import app.ui.ContentDialog;

/**
 * A content dialog that shows a message: the builder's, or one given here as text or string id.
 */
public class MessageDialog extends ContentDialog {

    public MessageDialog(Activity activity, BaseDialog.DialogBuilder builder) {
        super(activity, builder);
    }

    public MessageDialog(Activity activity, BaseDialog.DialogBuilder builder, CharSequence message) {
        // The message is set on the builder before the dialog is built from it.
        super(activity, builder.message(message));
    }

    public MessageDialog(Activity activity, BaseDialog.DialogBuilder builder, int messageRes) {
        // The message comes from a string resource id.
        super(activity, builder.message(messageRes));
    }
}
