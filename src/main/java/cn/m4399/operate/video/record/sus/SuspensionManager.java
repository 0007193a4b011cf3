/*
 * Owns the single floating recording panel and its first-run tip, and turns numbered panel actions
 * into RecordManager calls. The first toggle builds a panel from a SuspensionView, attaches it and
 * registers for user changes. Later toggles restart the rotation or reset the timer. The codes
 * match the Results SuspensionView produces: 1 for a left-half tap, 2 for a clip capture, 3 for a
 * stop carrying the timer text, 4 for a tap outside state 4, and 5 when the fifteen-minute limit
 * is reached. releaseView undoes the attach and the registration, and any user change interrupts
 * the suspension.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.ui.BaseDialog;
import app.ui.ContentDialog;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ShareHelper;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.video.record.container.RecordManager;
import floatball.AssistController;

import java.util.Observable;
import java.util.Observer;

public class SuspensionManager implements SuspensionPanel.Listener, Observer {
    /**
     * The singleton is created eagerly, so view and tip are shared by every caller.
     */
    private static final SuspensionManager instance = new SuspensionManager();

    /**
     * view is non-null only from toggle creating the panel until releaseView. tip is created
     * alongside it.
     */
    private SuspensionPanel view;
    private TipPopup tip;

    public static SuspensionManager getInstance() {
        return instance;
    }

    @Override
    public void onHideTip() {
        // Just hide pops
        if (view != null) {
            tip.hide();
        }
    }

    @Override
    public void onAction(int what, String data) {
        RecordManager controller = getController();
        Activity activity = DeviceManager.getInstance().getActivity();
        switch (what) {
            // data is "true" when the tap came in clip mode, and then suspension is also stopped.
            // In every case the panel is released and the recording saved.
            case 1:
                if ("true".equals(data)) {
                    controller.stopSuspension(activity, true);
                }
                releaseView();
                controller.saveRecording(activity);
                break;
            case 2:
                // The success bubble appears three seconds later. data carries the screenshot path
                // used by stopAndProbe.
                ClipSuccessDialog.showDelayed(activity);
                controller.stopAndProbe(activity, data);
                break;
            case 3:
                // There is no break here, so after the save dialog opens execution falls into case
                // 5 and suspension stops too. The toast is shown only when the code really is 5.
                showSaveConfirm(activity, data);
            case 5:
                if (what == 5) {
                    UiHelper.showToast(ResUtils.stringId("m4399_record_suspension_interrupt_save"));
                }
                controller.stopSuspension(activity, false);
                break;
            case 4:
                controller.resumeRecording(activity, false, false);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void showSaveConfirm(Activity activity, String time) {
        // The time is wrapped in a font tag so that Html.fromHtml colours it inside the formatted
        // title.
        String tipMsg = "<font color='#27c089'>" + time + "</font>";
        final MessageDialog dlg = new MessageDialog(
                activity, new BaseDialog.DialogBuilder()
                .width(ResUtils.dimen("m4399_dialog_width_medium"))
                .layout(ResUtils.layoutId("m4399_record_sus_confirm_success_dialog"))
                .title(Html.fromHtml(
                        ResUtils.format(
                                ResUtils.stringId("m4399_record_suspension_dialog_title"),
                                tipMsg
                        )
                ))
                .positive(
                        ResUtils.stringId("m4399_record_suspension_dialog_btn_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int i) {
                                // The positive button only closes the dialog.
                                dlg.dismiss();
                            }
                        })
                .negative(
                        ResUtils.stringId("m4399_record_suspension_dialog_btn_negative"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int i) {
                                dlg.dismiss();
                                // The negative button shares the stored file, whose path and title
                                // come from RecordManager's store at click time rather than when
                                // the dialog was built.
                                ShareHelper.share(
                                        DeviceManager.getInstance().getActivity(),
                                        getController().store.getPath(false),
                                        getController().store.getTitle()
                                );
                            }
                        }),
                ResUtils.stringId("m4399_record_suspension_dialog_msg_save")
        );
        dlg.show();
    }

    private void startRecording(boolean clipVideo) {
        UserCenterHelper.sendClose(DeviceManager.getInstance().getActivity());
        DeviceManager.getInstance().getNetworkSwitch().markShown(AssistController.Trigger.RECORD);

        // If the panel is already attached, nothing more happens. The tip shows only in clip mode,
        // and only on a user's first entry.
        if (view.isAdded()) {
            return;
        }
        if (clipVideo) {
            tip.showOnFirstEnter();
        }
        view.setListener(this);
        view.attach();
    }

    private void releaseView() {
        // The RECORD trigger is dismissed even when no panel exists; when view is null, that is
        // all this method does.
        DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.RECORD);

        if (view != null) {
            view.setListener(null);
            view.detach();
            tip.hide();
            view = null;
            // Unregistering here stops a later user change from interrupting a panel that has been
            // released.
            DeviceManager.getInstance().removeUserObserver(this);
        }
    }

    public void finishRecording() {
        // The recording is marked finished before the panel is taken down.
        getController().markFinished();
        releaseView();
    }

    /**
     * The first call creates and attaches the panel. Later calls either restart the clip rotation
     * or reset the timer. If the activity is not alive, view stays null and nothing starts.
     */
    public void toggle(boolean clipVideo) {
        if (view == null) {
            Activity activity = DeviceManager.getInstance().getActivity();
            if (SystemChecks.isAlive(activity)) {
                // view is null at this point, so this call only dismisses the RECORD trigger
                // before the new panel is built.
                releaseView();
                // build returns a SuspensionPanel that shares the view's ViewState. The
                // SuspensionView itself is not kept.
                view = new SuspensionView(
                        activity, new SuspensionView.ViewState(),
                        clipVideo
                ).build();
                tip = new TipPopup(activity);

                startRecording(clipVideo);
                // After registration, update reacts to any UserModel notification until
                // releaseView unregisters.
                DeviceManager.getInstance().addUserObserver(this);
            }
        } else {
            if (clipVideo) {
                view.startRotation();
            } else {
                view.reset();
            }
        }
    }

    /**
     * True only when a panel exists and is attached.
     */
    public boolean isActive() {
        return view != null && view.isAdded();
    }

    public RecordManager getController() {
        return RecordManager.getInstance();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only UserModel payloads interrupt the recording; other notifications are ignored.
        if (data instanceof UserModel) {
            getController().interruptSuspension(
                    DeviceManager.getInstance().getActivity()
            );
        }
    }

    /**
     * A ContentDialog with a fixed message body and a close icon.
     */
    private static class MessageDialog extends ContentDialog {
        private final CharSequence message;

        public MessageDialog(Activity activity, BaseDialog.DialogBuilder builder, int msgId) {
            super(activity, builder);
            // The message is resolved once at construction; initView writes it into the stub
            // message view.
            message = activity.getString(msgId);
        }

        @Override
        protected void initView() {
            // Update the msg view
            TextView msgTv = (TextView) findViewById(ResUtils.viewId("m4399_component_stub_msg_view"));
            msgTv.setText(message);

            bindClick(ResUtils.viewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog.this.dismiss();
                }
            });
        }
    }
}
