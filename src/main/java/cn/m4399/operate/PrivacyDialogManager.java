/*
 * Runs the startup dialog sequence. It starts the startup ad fetch, then asks for a complaint
 * notice and shows it in a NoticeDialog. The box VIP notice fetch comes only after that dialog is
 * dismissed, or at once when the service reports no notice. Any other failure ends the sequence.
 */
package cn.m4399.operate;

import result.Result;
import android.content.DialogInterface;
import android.widget.ImageView;

/**
 * 弹窗的管理器
 */
public class PrivacyDialogManager {
    private static final PrivacyDialogManager instance = new PrivacyDialogManager();

    private PrivacyDialogManager() {
    }

    public static PrivacyDialogManager getInstance() {
        return instance;
    }

    public void showDialog() {
        StartupAd.fetchStartupAd();

        ComplaintNotice.fetchNotice(new ResultCallback5<ComplaintNotice.NoticeInfo>() {
            @Override
            public void onResult(Result<ComplaintNotice.NoticeInfo> result) {
                if (result.isSuccess()) {
                    final ComplaintNotice.NoticeInfo data = result.getData();
                    NoticeDialog noticeDialog = new NoticeDialog(data.title, data.content);
                    noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            NoticeDialog noticeDialog = (NoticeDialog) dialog;
                            // The checkbox is found by resource name inside the dismissed dialog.
                            // Whether or not it is selected, the VIP notice fetch follows.
                            ImageView ivNoTip = (ImageView) noticeDialog.findViewById(ResUtils.getId("m4399_ope_id_cb_select_not_tip"));

                            // 勾选了不再提示时关闭该公告
                            if (ivNoTip.isSelected()) {
                                ComplaintNotice.closeNotice(data.id);
                            }
                            new BoxVipNotice().fetchNotice();
                        }
                    });
                    noticeDialog.show();
                } else if (result.getCode() == ComplaintNotice.CODE_NO_NOTICE) {
                    new BoxVipNotice().fetchNotice();
                }

            }
        });
    }
}
