/*
 * Builds a floating popup that shows a face-verification notice with an optional title and aligned
 * content text. Labels tapped in the content come back through onResult, which passes the tapped
 * data and the stored activity to JumpHandler. buildBubble must run before any tap, because it
 * stores the activity that onResult uses.
 */
package cn.m4399.operate;

import app.faceverify.SimplePopup;
import app.operate.ui.JumpHandler;
import result.Result;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;

public class FaceVerifyBubble implements ResultCallback5<String> {

    private Activity activity;

    @Override
    public void onResult(Result<String> result) {
        JumpHandler.handleUrlAction(activity, this, result.getData());
    }

    public FloatingPopup buildBubble(Activity activity, SimplePopup simplePopup) {
        this.activity = activity;
        FloatingPopup popup = FloatingPopup.create();

        View content =
                AppContext.inflate(ResUtils.getLayoutRes("m4399_ope_face_verify_bubble"));

        popup.setContentView(content);

        TextView title = content.findViewById(ResUtils.getIdRes("m4399_ope_id_fv_title"));
        AlignTextView alignTextView = content.findViewById(ResUtils.getIdRes("m4399_ope_id_fv_content"));
        alignTextView.setOnALabelClick(this);
        title.setText(simplePopup.title);
        // A null or empty title hides the title view entirely instead of leaving a blank row.
        title.setVisibility(TextUtils.isEmpty(simplePopup.title) ? View.GONE : View.VISIBLE);
        alignTextView.setContent(simplePopup.content, ResUtils.getColorRes("m4399_ope_color_deffffff"), 2.0f, 12);

        // The popup sits flush only in portrait with a remote bar height of zero; every other case
        // is offset by the navigation bar.
        boolean immersive = SessionManager.getInstance().getProvider().isPortrait() && ImmersiveHelper.getRemoteBarHeight() == 0;

        popup.setButton(simplePopup.closeButton.name, 0L);
        popup.setWidth(activity.getResources().getDimensionPixelOffset(ResUtils.getDimenRes("m4399_ope_banner_width")))
                .setOffsetY(immersive ? 0 : NavigationBarUtil.getNavBarOffset(false, activity))
                .setAutoDismiss(true);
        return popup;
    }
}
