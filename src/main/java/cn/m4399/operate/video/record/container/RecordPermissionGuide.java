/*
 * Decides whether to explain the recording permissions before launching the permission screen. On
 * a user's first visit, showPermissionDialog shows a dialog listing the rows of permissionItems.
 * Its button opens OperateActivity with PermissionFragment, while its close icon opens the record
 * menu instead. On later visits the activity opens directly. The first-visit flag is consumed as
 * soon as it is read, so the explanation appears at most once per user, however it is closed.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;

class RecordPermissionGuide {
    /**
     * Each row holds a title string id, a description string id and an icon drawable id, in the
     * order addPermissionItem reads them by index 0, 1 and 2.
     */
    final static int[][] permissionItems = {
            {
                    ResUtils.string("m4399_record_permission_audio_title"),
                    ResUtils.string("m4399_record_permission_audio_desc"),
                    ResUtils.drawable("m4399_record_permission_audio")
            },
            {
                    ResUtils.string("m4399_record_permission_video_title"),
                    ResUtils.string("m4399_record_permission_video_desc"),
                    ResUtils.drawable("m4399_record_permission_video")
            }
    };

    /**
     * Consumes the status of first enter into the record permission set.
     *
     * @return true if user has not seen the guide of permission yet.
     */
    private boolean consumeFirstEnterPermission() {
        // Unlike the introduction flag, reading this one always marks it: the first call for a uid
        // returns true and stores false, and every later call returns false.
        String key = "key_first_enter_permission_" + DeviceManager.getInstance().getUser().uid;
        boolean isFirst = SharedPrefs.getBoolean(key, true);
        if (isFirst) {
            SharedPrefs.saveBoolean(key, false);
        }
        return isFirst;
    }

    private void openRecordActivity(Activity context) {
        // The close message is sent before the activity starts. The translucent theme is passed by
        // resource id and the entry fragment by class name, each under a string extras key.
        UserCenterHelper.sendClose(context);
        Intent intent = new Intent(context, OperateActivity.class);
        intent.putExtra(
                "AbsActivity.KEY_ACTIVITY_THEME",
                ResUtils.style("m4399.Operate.Theme.Activity.Translucent")
        );
        intent.putExtra(
                "AbsActivity.KEY_ENTRY_FRAGMENT",
                PermissionFragment.class.getName()
        );
        context.startActivity(intent);
    }

    /**
     * Add a permission description item view
     *
     * @param container Parent for item view
     * @param resInfos  The resources for binding.
     */
    View addPermissionItem(LinearLayout container,
                           int[] resInfos,
                           boolean clickable) {
        // The item is attached to the container before its views are filled. Each call adds a new
        // row, so calling twice with the same data shows that row twice.
        View item = AppContext.inflate(ResUtils.layout("m4399_record_permission_item"));
        container.addView(item);
        ((TextView) item.findViewById(ResUtils.id("m4399_record_id_micro_title"))).setText(resInfos[0]);
        ((TextView) item.findViewById(ResUtils.id("m4399_record_id_micro_desc"))).setText(resInfos[1]);
        ((ImageView) item.findViewById(ResUtils.id("m4399_record_permission_iv_icon")))
                .setImageResource(resInfos[2]);
        // Passing false, as the permission dialog does, keeps the rows from taking clicks.
        item.setClickable(clickable);
        return item;
    }

    /**
     * @param activity The activity used to start the record activity.
     */
    void showPermissionDialog(Activity activity) {
        // The flag is already cleared by this check, before the dialog appears.
        if (!consumeFirstEnterPermission()) {
            // 不需要弹窗显示要开启哪些权限
            openRecordActivity(activity);
            return;
        }
        final Activity owner = activity;
        // 需要弹窗显示要开启哪些权限
        new ContentDialog(activity,
                new BaseDialog.DialogBuilder()
                        .setTitle(ResUtils.string("m4399_record_permission_open_title"))
                        .setWidth(ResUtils.dimen("m4399_ope_dialog_width_304"))
                        .setLayout(ResUtils.layout("m4399_record_permission_set_dialog"))
                        .setPositiveButton(ResUtils.string("m4399_record_suspension_pop_known"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        d.dismiss();
                                        openRecordActivity(owner);
                                    }
                                })
        ) {
            @Override
            protected void initView() {
                // Inits permission items
                LinearLayout container = (LinearLayout) findViewById(ResUtils.id("m4399_record_permission_item"));
                for (int[] item : permissionItems) {
                    addPermissionItem(container, item, false);
                }

                setClickListener(ResUtils.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing skips the permission screen and opens the record menu from
                        // DeviceManager's current activity, not from the activity passed in.
                        dismiss();
                        // 展开悬浮窗
                        RecordMenuHelper.showRecordMenu(
                                DeviceManager.getInstance().getActivity()
                        );
                    }
                });
            }
        }.show();
    }
}
