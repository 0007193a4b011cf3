package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONArray;

import app.coupon.VipCouponHelper;
import app.operate.ui.JumpHandler;
import app.ui.ContentDialog;
import cn.m4399.operate.provider.DeviceManager;

/**
 * A notice with a title, a text and a line of tips, in three forms: the game's start-up notice
 * from the init config, the game-box VIP notice (its content lines and an optional button that
 * opens a link; closing it goes on to the VIP coupons while that is still allowed), and the
 * complaint notice on the current activity, which offers "do not show again"
 * (m4399_ope_id_cb_select_not_tip, toggled by a tap and read by its caller on dismiss).
 */
public class NoticeDialog extends ContentDialog {
    private final String tips;
    private final boolean noTipOffered;

    /**
     * Start-up notice: no "do not show again" box.
     */
    public NoticeDialog(Activity activity, String title, String content, String extra) {
        this(activity, title, content, extra, false, new DialogBuilder());
    }

    /**
     * Complaint notice on the current activity: no tips, and the "do not show again" box is
     * offered.
     */
    public NoticeDialog(String title, String content) {
        this(DeviceManager.getInstance().getActivity(), title, content, "", true, new DialogBuilder());
    }

    NoticeDialog(final Activity activity, final BoxVipNotice.NoticeResponse notice, final boolean canShow) {
        // The button appears only when it has a name. It closes the dialog first and jumps only
        // when a URL is set.
        this(activity, notice.title, joinLines(notice.content), notice.tips, false,
                TextUtils.isEmpty(notice.buttonName) ? new DialogBuilder()
                        : new DialogBuilder().setPositiveButton(notice.buttonName, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (!TextUtils.isEmpty(notice.buttonUrl)) {
                                    JumpHandler.handleUrlAction(activity, dialog, notice.buttonUrl);
                                }
                            }
                        }));
        // Fires on any close, including the button, so coupons are requested however the notice
        // closes while canShow holds.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (canShow) {
                    VipCouponHelper.requestCoupons();
                }
            }
        });
    }

    private NoticeDialog(Activity activity, String title, String content, String tips,
                         boolean noTipOffered, DialogBuilder builder) {
        // All three forms share this layout, the 304 width dimen and a close control.
        super(activity, builder.setLayout(ResUtils.layoutId("m4399_ope_notice_dialog"))
                .setWidth(ResUtils.getDimenPixels("m4399_ope_dialog_width_304"))
                .setCloseable(true)
                .setTitle(title)
                .setMessage(content));
        this.tips = tips;
        this.noTipOffered = noTipOffered;
    }

    /**
     * A null array gives "". Example: ["a","b"] becomes "a\nb".
     */
    private static String joinLines(JSONArray lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; null != lines && i < lines.length(); i++) {
            text.append(i > 0 ? "\n" : "").append(lines.optString(i));
        }
        return text.toString();
    }

    @Override
    protected void onBindViews() {
        setText(ResUtils.getId("m4399_ope_id_tv_tips"), tips);
        // The tips line is hidden when empty.
        setVisible(ResUtils.getId("m4399_ope_id_tv_tips"), !TextUtils.isEmpty(tips));
        setVisible(ResUtils.getId("m4399_ope_id_cb_select_not_tip"), noTipOffered);
        setOnClick(ResUtils.getId("m4399_ope_id_cb_select_not_tip"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state is the box's value.
                v.setSelected(!v.isSelected());
            }
        });
    }
}
