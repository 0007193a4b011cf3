/*
 * Shows the recording introduction dialog and tracks, per user, whether it has been seen. Both the
 * positive button and the close icon dismiss the dialog and mark the introduction as seen. They
 * open the record menu only when this was the first viewing, so reopening the help from the menu
 * does not stack a second menu.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;

class RecordHelpDialog extends ContentDialog {

    /**
     * The layout is set on the caller's builder before the superclass receives it. The owner
     * activity is kept so the close handler can open the menu through getOwnerActivity.
     */
    public RecordHelpDialog(Activity context, BaseDialog.DialogBuilder builder) {
        super(context, builder.setLayout(ResUtils.layout("m4399_record_help_dialog")));
        setOwnerActivity(context);
    }

    static void showIntroDialog(final Activity context) {
        RecordHelpDialog proxy = new RecordHelpDialog(
                context,
                new BaseDialog.DialogBuilder()
                        .setTitle(ResUtils.string("m4399_record_menu_introduce_title"))
                        .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                        .setPositiveButton(ResUtils.string("m4399_record_menu_introduce_btn"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        d.dismiss();
                                        if (RecordHelpDialog.checkAndMarkFirstEnter(true)) {
                                            // 展开悬浮窗
                                            RecordMenuHelper.RecordMenuDialog.showMenu(context);
                                        }
                                    }
                                })
        );
        proxy.show();
    }

    /**
     * Checks the first-entry of record introduction.
     *
     * @return true if user has not seen the record introduction before.
     */
    static boolean checkAndMarkFirstEnter(boolean refresh) {
        // With refresh false this only reads the flag: a uid with nothing stored reads as true and
        // stays true. With refresh true, the first call returns true and stores false, so every
        // later call for that uid returns false.
        String key = "key_first_enter_" + DeviceManager.getInstance().getUser().uid;
        boolean isFirst = SharedPrefs.getBoolean(key, true);
        if (isFirst && refresh) {
            SharedPrefs.saveBoolean(key, false);
        }
        return isFirst;
    }

    @Override
    protected void initData() {
        super.initData();

        setClickListener(ResUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (RecordHelpDialog.checkAndMarkFirstEnter(true)) {
                    // 展开悬浮窗
                    RecordMenuHelper.RecordMenuDialog.showMenu(getOwnerActivity());
                }
            }
        });
    }

    @Override
    protected void initView() {
        ScrollView scroll = findViewById(ResUtils.id("m4399_record_help_scroll"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scroll.getLayoutParams();
        // In portrait the scroll area is fixed at 154dp; in landscape the height from the layout
        // is kept. The cast requires the scroll view's parent to be a FrameLayout.
        if (SessionManager.getInstance().getProvider().isPortrait()) {
            params.height = ResUtils.dip2px(154.0F);
        }
        scroll.setLayoutParams(params);
    }
}
