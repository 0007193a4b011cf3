/*
 * Stores and edits the two recording preferences kept in SharedPrefs: the clip duration in seconds
 * and the microphone switch. The record menu reads getSelectedDuration for its texts, and
 * ScreenRecorder reads isVoiceSwitchOn before configuring audio. RecordSettingsDialog writes the
 * duration when a grid cell is tapped and flips the switch when its toggle is tapped.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import app.ui.BaseDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ItemBinder;
import cn.m4399.operate.ItemListAdapter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {
    /**
     * The key is built once, when the class is initialised, from the uid of the user current at
     * that moment; later calls keep using it.
     */
    private static final String VOICE_SWITCH_KEY = "key_voice_switch_" +
            DeviceManager.getInstance().getUser().uid;

    static void showRecordSettings(Activity activity) {
        new RecordSettingsDialog(activity, new BaseDialog.DialogBuilder()).show();
    }

    public static int getSelectedDuration() {
        // The stored value is the duration itself (30, 60, 120 or 180 from the dialog), not a grid
        // position. 30 is returned when nothing has been saved.
        return SharedPrefs.getInt("key_select_duration_item", 30);
    }

    public static boolean isVoiceSwitchOn() {
        // Defaults to on when the key has never been written.
        return SharedPrefs.getBoolean(VOICE_SWITCH_KEY, true);
    }

    private static class DurationItemHolder extends ItemBinder<Integer> {
        @Override
        protected void initViews(View itemView) {
            durationTv = itemView.findViewById(ResUtils.id("m4399_item_view_container"));
        }

        TextView durationTv;

        @Override
        protected void bind(int position, Integer data) {
            // Each cell formats its duration value through the item template.
            durationTv.setText(ResUtils.format(ResUtils.string("m4399_record_setting_duration_item"), data));
        }
    }

    /**
     * Dialog for choosing the recording duration and switching the microphone on or off.
     */
    private static class RecordSettingsDialog extends BaseDialog {

        public RecordSettingsDialog(Context context, BaseDialog.DialogBuilder builder) {
            super(
                    context,
                    builder.setLayout(ResUtils.layout("m4399_record_set_main_dialog"))
                            .setWidth(ResUtils.dimen("m4399_dialog_width_medium"))
            );
            setOwnerActivity((Activity) context);
        }

        private boolean toggleVoiceSwitch(boolean lock) {
            // true flips the stored value, then reports it; false only reads. With the switch on,
            // a tap stores false and returns false, so the off drawable is shown.
            if (lock) {
                SharedPrefs.saveBoolean(
                        VOICE_SWITCH_KEY,
                        !SharedPrefs.getBoolean(VOICE_SWITCH_KEY, true)
                );
            }
            return RecordSettings.isVoiceSwitchOn();
        }

        @Override
        protected void initData() {
            setupLayout();
        }

        @Override
        protected void initView() {
            // The intervals
            List<Integer> items = new ArrayList<>();
            items.add(30);
            items.add(60);
            items.add(120);
            items.add(180);

            // Set GridView
            final GridView gridView = findViewById(ResUtils.id("m4399_record_setting_durations"));
            final ItemListAdapter<Integer> adapter = new ItemListAdapter<>(
                    gridView,
                    items,
                    RecordSettings.DurationItemHolder.class,
                    ResUtils.layout("m4399_record_set_duration_item")
            );
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The checked cell and the saved duration change together. The saved value is
                // items.get(position), so tapping the third cell saves 120.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 刷新input item的选中状态
                    adapter.setCheckedPosition(position);
                    // 更换区间指针
                    SharedPrefs.saveInt("key_select_duration_item", items.get(position));
                }
            });
            // Refreshes the checked position
            adapter.selectMatching(new Callback<Integer>() {
                @Override
                public boolean check(Integer should) {
                    // should is unboxed, so the comparison is by value. The cell equal to the
                    // saved duration is marked, which is the 30 cell when nothing is saved.
                    return should == RecordSettings.getSelectedDuration();
                }
            });


            // Closes the record setting, or just press back to back
            setClickListener(ResUtils.id("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The voice switch
            setClickListener(ResUtils.id("m4399_record_id_micro_switch"), new View.OnClickListener() {
                // The click handler redraws only after toggling. The initial drawable set below
                // uses toggleVoiceSwitch(false), which reads the preference without changing it.
                @Override
                public void onClick(View v) {
                    // 显示开关关闭或启动状态 ：绿色表示开，灰色表示关
                    findViewById(ResUtils.id("m4399_record_id_micro_switch")).setBackgroundResource(
                            ResUtils.drawable(toggleVoiceSwitch(true)
                                    ? "m4399_record_set_voice_switch_on"
                                    : "m4399_record_sett_voice_switch_off")
                    );
                }
            });
            // 显示开关关闭或启动状态  ：绿色表示开，灰色表示关
            findViewById(ResUtils.id("m4399_record_id_micro_switch")).setBackgroundResource(
                    ResUtils.drawable(toggleVoiceSwitch(false)
                            ? "m4399_record_set_voice_switch_on"
                            : "m4399_record_sett_voice_switch_off")
            );
        }
    }
}
