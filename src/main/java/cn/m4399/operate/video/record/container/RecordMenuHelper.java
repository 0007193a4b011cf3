/*
 * Drives the screen-recording entry menu. showRecordMenu sets the record controller's state to 1,
 * then shows the introduction on a user's first visit or goes straight to RecordMenuDialog. The
 * menu shows a clip-editing entry with the selected duration, a count of valid videos and the
 * settings entry, plus help and quit actions. The edit and record entries first check storage at
 * the store's path; only on success do they resume recording through RecordManager, report a click
 * event and close the menu. Dialogs opened on top clear the menu's dimming, and initData restores
 * it whenever the menu regains focus.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.FragmentLauncher;
import app.ui.BaseDialog;
import ui.MessageDialog;
import model.VideoItem;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import result.Result;
import videolist.MyVideosFragment;

class RecordMenuHelper {

    static void showRecordMenu(final Activity hostActivity) {
        getRecordController().state = 1;
        // Passing false only reads the flag; the introduction marks it when dismissed, so every
        // call lands on the introduction until then.
        if (RecordHelpDialog.checkAndMarkFirstEnter(false)) {
            // 第一次进入录屏（指导弹窗）
            RecordHelpDialog.showIntroDialog(hostActivity);
        } else {
            // 录屏入口弹窗
            RecordMenuDialog.showMenu(hostActivity);
        }
    }

    /**
     * The foreground activity from DeviceManager is used for recording calls, while the dialog's
     * owner activity is used for showing further dialogs.
     */
    private static Activity getCurrentActivity() {
        return DeviceManager.getInstance().getActivity();
    }

    // 录屏系统
    private static RecordManager getRecordController() {
        return RecordManager.getInstance();
    }

    static class RecordMenuDialog extends BaseDialog {

        public RecordMenuDialog(Context context, BaseDialog.DialogBuilder builder) {
            super(context,
                    builder
                            .setLayout(ResUtils.layout("m4399_record_menu_main_dialog"))
                            .setWidth(ResUtils.dimen("m4399_dialog_width_medium"))
            );
            // The cast requires the context to be an Activity; the menu's handlers open their
            // follow-up dialogs from this owner.
            setOwnerActivity((Activity) context);
        }

        /**
         * Each call builds a new dialog from a fresh builder, so calling it while a menu is
         * already showing adds a second instance.
         */
        static void showMenu(Activity activity) {
            new RecordMenuDialog(activity, new BaseDialog.DialogBuilder()).show();
        }

        /**
         * title is a string resource id, and prompt goes into the prompt view, which is made
         * visible along with the arrow. For my videos the prompt is the file count; for settings
         * it is the formatted duration.
         */
        private void setMenuItem(ViewGroup container, int title, String prompt) {
            ((TextView) container.findViewById(ResUtils.id("m4399_record_id_menu_item_tv"))).setText(title);
            TextView number = container.findViewById(ResUtils.id("m4399_record_id_menu_prompt"));
            number.setVisibility(View.VISIBLE);
            number.setText(prompt);
            container.findViewById(ResUtils.id("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
        }

        /**
         * Called before another dialog opens over the menu so the background is not darkened
         * twice; initData adds the flag back when the menu regains focus.
         */
        private void removeDimming() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // The window attributes are read and written back unchanged, which reapplies them to
            // the window.
            Window w = getWindow();
            if (w != null) {
                WindowManager.LayoutParams lp = w.getAttributes();
                w.setAttributes(lp);
            }
            // Rebuilding on each focus gain picks up changes made while another dialog was on top.
            // Examples are a duration saved in the settings dialog or the dim flag cleared by
            // removeDimming.
            if (hasFocus) {
                initData();
            }
        }

        @Override
        protected void initData() {
            ViewGroup myVideoGroup = findViewById(ResUtils.id("m4399_ope_id_record_menu_my_video"));

            // Loads recording files
            VideoItem[] files = getRecordController().store.listFiles();
            // Only files the store accepts as valid are counted, but every listed file is still
            // logged. Five listed files with one invalid give a count of 4.
            int fileCount = 0;
            for (VideoItem file : files) {
                Logger.verboseObject(file);
                // 检查文件有效性
                boolean valid = getRecordController().store.isValid(file);
                if (valid) {
                    fileCount++;
                }
            }

            // 3 items:
            // Video editing
            View itemExtract = findViewById(ResUtils.id("m4399_record_id_entrance_edit"));
            itemExtract.findViewById(ResUtils.id("m4399_id_record_menu_entrance_iv"))
                    .setBackgroundResource(ResUtils.drawable("m4399_record_menu_edit"));
            TextView titleTv = itemExtract.findViewById(ResUtils.id("m4399_id_record_menu_entrance_tv_title"));
            // With a selected duration of 60 this builds <font color='#27c089'>60s</font>. The
            // title template takes it through ResUtils.format, then Html.fromHtml turns the font
            // tag into coloured text.
            String duration = "<font color='#27c089'>" + RecordSettings.getSelectedDuration() + "s"
                    + "</font>";
            titleTv.setText(Html.fromHtml(ResUtils.format(ResUtils.string("m4399_record_menu_cut_title"), duration)));
            ((TextView) itemExtract.findViewById(ResUtils.id("m4399_id_record_menu_entrance_tv_desc")))
                    .setText(ResUtils.string("m4399_record_menu_cut_desc"));

            // My videos
            setMenuItem(myVideoGroup,
                    ResUtils.string("m4399_record_menu_my_video"),
                    String.valueOf(fileCount)
            );

            // Settings
            ViewGroup setGroup = findViewById(ResUtils.id("m4399_ope_id_record_menu_set"));
            int setTitle = ResUtils.string("m4399_record_menu_set");
            int desc = ResUtils.string("m4399_record_menu_set_time");
            // The duration is passed here as a plain integer, while the edit entry appends the s
            // itself.
            setMenuItem(setGroup, setTitle, ResUtils.format(desc, RecordSettings.getSelectedDuration()));
            findViewById(ResUtils.id("m4399_ope_id_record_menu_set"))
                    .setBackgroundResource(ResUtils.drawable("m4399_ope_support_dialog_btn_single_bg"));

            // 应对横竖屏显示: 手机、平板
            LinearLayout entrance = findViewById(ResUtils.id("m4399_record_id_ll_entrance"));
            // Portrait stacks the entrance items vertically; landscape places them side by side.
            entrance.setOrientation(
                    SessionManager.getInstance().getProvider().isPortrait()
                            ? LinearLayout.VERTICAL
                            : LinearLayout.HORIZONTAL
            );

            // Dimming is restored every time initData runs, undoing any removeDimming done by the
            // help, quit or settings handlers.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initView() {
            // 帮助
            setClickListener(ResUtils.id("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The introduction has already been marked as seen by now, so closing it from
                    // here opens no further menu and this menu stays underneath.
                    removeDimming();
                    // 展示帮助
                    RecordHelpDialog.showIntroDialog(getOwnerActivity());
                }
            });

            // 退出录屏
            setClickListener(ResUtils.id("m4399_id_record_menu_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the confirmation, the positive button only closes it and recording goes
                    // on. The negative button tells the suspension to finish, stops the controller
                    // with false, then dismisses the confirmation and this menu.
                    removeDimming();
                    // 退出录屏二次确定弹窗
                    new MessageDialog(getOwnerActivity(),
                            new BaseDialog.DialogBuilder()
                                    .setTitle(ResUtils.string("m4399_record_menu_quit_title"))
                                    .setLayout(ResUtils.layout("m4399_record_menu_quit_dialog"))
                                    .setWidth(ResUtils.dimen("m4399_dialog_width_304"))
                                    .setPositiveButton(ResUtils.string("m4399_record_menu_quit_btn_postive"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                }
                                            })
                                    .setNegativeButton(ResUtils.string("m4399_record_menu_quit_btn_negative"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface d, int which) {
                                                    SuspensionManager.getInstance().finishRecording();
                                                    // 停止录屏
                                                    getRecordController()
                                                            .stopSuspension(getCurrentActivity(), false);
                                                    // 退出录屏弹窗
                                                    d.dismiss();
                                                    // 主菜单弹窗
                                                    RecordMenuDialog.this.dismiss();
                                                }
                                            }),
                            ResUtils.string("m4399_record_menu_quit_msg")
                    ) {
                        @Override
                        protected void initView() {
                            // The base setup runs first, then only the vertical margins are
                            // overridden: the title's top margin becomes 28dp, and the message
                            // gets 6dp on top and 10dp below. Both casts require LinearLayout
                            // parents.
                            super.initView();
                            View title = findViewById(ResUtils.id("m4399_id_tv_dialog_title"));
                            LinearLayout.LayoutParams titleParams =
                                    (LinearLayout.LayoutParams) title.getLayoutParams();
                            titleParams.setMargins(titleParams.leftMargin, ResUtils.dip2px(28.0F),
                                    titleParams.rightMargin, titleParams.bottomMargin);
                            title.setLayoutParams(titleParams);
                            View msg = findViewById(ResUtils.id("m4399_component_tv_message"));
                            LinearLayout.LayoutParams msgParams =
                                    (LinearLayout.LayoutParams) msg.getLayoutParams();
                            msgParams.setMargins(msgParams.leftMargin, ResUtils.dip2px(6.0F),
                                    msgParams.rightMargin, ResUtils.dip2px(10.0F));
                            msg.setLayoutParams(msgParams);
                        }
                    }.show();
                }
            });

            // 视频剪辑
            setClickListener(ResUtils.id("m4399_record_id_entrance_edit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the storage check does not report success, the menu stays open and
                    // nothing else happens. Here the controller is resumed with true as its second
                    // argument, where the record entry passes false.
                    new StorageChecker().checkStorage(
                            getOwnerActivity(),
                            getRecordController().store.getStoragePath(),
                            new ResultCallback5<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        getRecordController()
                                                .resumeRecording(
                                                        getCurrentActivity(),
                                                        true,
                                                        true
                                                );
                                        ClickEventReporter.reportEvent(64);
                                        // 主菜单弹窗
                                        RecordMenuDialog.this.dismiss();
                                    }
                                }
                            }
                    );
                }
            });

            // 开始录屏
            setClickListener(ResUtils.id("m4399_record_id_entrance_recording"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new StorageChecker().checkStorage(
                            getOwnerActivity(),
                            getRecordController().store.getStoragePath(),
                            new ResultCallback5<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    if (result.isSuccess()) {
                                        // State becomes 2 only on this path; showRecordMenu sets
                                        // it to 1, and the edit entry leaves it unchanged.
                                        getRecordController().state = 2;
                                        getRecordController()
                                                .resumeRecording(
                                                        getCurrentActivity(),
                                                        false,
                                                        true
                                                );
                                        ClickEventReporter.reportEvent(78);
                                        // 主菜单弹窗
                                        RecordMenuDialog.this.dismiss();
                                    }
                                }
                            });
                }
            });

            // 查看我的视频
            setClickListener(ResUtils.id("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {
                // 防连点：距上次点击不足500毫秒的点击被忽略
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // The timestamp is updated even when a click is ignored. Taps at T, T+400 and
                    // T+800 therefore open the screen once: each later tap is within 500ms of the
                    // one before it.
                    if ((now - lastClickTime) > 500) {
                        // 打开我的视频
                        FragmentLauncher.with(getOwnerActivity(), OperateActivity.class)
                                .entryFragment(MyVideosFragment.class)
                                .start();
                    }
                    lastClickTime = now;
                }
            });

            // 设置
            setClickListener(ResUtils.id("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
                // 防连点：距上次点击不足500毫秒的点击被忽略
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // This uses the same throttle as my videos; dimming is cleared only when the
                    // settings dialog actually opens.
                    if ((now - lastClickTime) > 500) {
                        removeDimming();
                        // 设置弹窗
                        RecordSettings.showRecordSettings(getOwnerActivity());
                    }
                    lastClickTime = now;
                }
            });
        }
    }
}
