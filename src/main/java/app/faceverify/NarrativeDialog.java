/*
 * Shows a two-button popup with a styled title and body taken from a TwoButtonPopup. Link labels
 * tapped in either text are passed to JumpHandler through onResult.
 */
package app.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.operate.ui.JumpHandler;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.component.AlignTextView;
import result.Result;
import app.ui.BaseDialog;
import app.ui.ContentDialog;

public class NarrativeDialog extends ContentDialog implements ResultCallback5<String> {
    private final TwoButtonPopup info;

    public NarrativeDialog(Activity activity, TwoButtonPopup info,
                           DialogInterface.OnClickListener primaryListener,
                           DialogInterface.OnClickListener secondaryListener) {
        // The button labels come from the popup's first and second buttons, which are never null
        // because of their field initialisers.
        super(activity, new BaseDialog.DialogBuilder()
                .contentRes(ResUtils.getLayoutId("m4399_ope_face_verify_narrative"))
                .width(ResUtils.getDimenPixels("m4399_ope_dialog_width_big"))
                .primaryButton(info.firstButton.name,primaryListener)
                .secondaryButton(info.secondButton.name,secondaryListener));

        this.info = info;

        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        AlignTextView title = (AlignTextView) findViewById(ResUtils.getViewId("m4399_ope_id_fv_atv_title"));
        AlignTextView narrative = (AlignTextView) findViewById(ResUtils.getViewId("m4399_ope_id_fv_atv_content"));

        // If both texts exist, each goes to its own view. If the title is empty, the content takes
        // the title view with the title style. If the title exists but the content is empty,
        // neither view is set.
        if (!TextUtils.isEmpty(info.title) && !TextUtils.isEmpty(info.content)) {
            title.setStyledText(info.title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
            narrative.setStyledText(info.content, ResUtils.color("m4399_ope_color_333333"),
                    4.0f, 14);
        } else if (TextUtils.isEmpty(info.title)) {
            title.setStyledText(info.content, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        }
        title.setOnALabelClick(this);
        narrative.setOnALabelClick(this);
    }

    /**
     * The string from the tapped label goes to JumpHandler with the owner activity set in the
     * constructor.
     */
    @Override
    public void onResult(Result<String> data) {
        JumpHandler.handleUrlAction(getOwnerActivity(), this, data.getData());
    }
}
