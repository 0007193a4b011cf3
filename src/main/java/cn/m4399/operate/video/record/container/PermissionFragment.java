/*
 * A view-less fragment that runs the two-step grant needed before capture: first the microphone
 * runtime permission, then the screen-capture consent. onCreate calls checkAndRequest, which sends
 * either the audio request (code 1) or the capture intent (code 2). A denial marked as final leads
 * to a dialog that opens the app's system settings (code 3), and coming back from settings with
 * the mic still denied shows the dialog again. An approved capture hands its grant to
 * RecordService; any other outcome finishes the host activity and brings back the record menu.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.BaseDialog;
import app.ui.BaseFragment;
import app.ui.ContentDialog;
import cn.m4399.operate.BuildInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.sus.SuspensionManager;

public class PermissionFragment extends BaseFragment {
    /**
     * Only the microphone is requested; the rationale checks and the settings check read index 0.
     */
    private final String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Stores !shouldShowRequestPermissionRationale as it was just after the request was sent;
     * onRequestPermissionsResult needs this value and a fresh one to both be true before it treats
     * the denial as final.
     */
    private boolean permissionDenied;
    // Delay before showing the menu again after the request ends
    private int pendingAction = 0;

    /**
     * init permission item
     */
    private void addPermissionItem(LinearLayout parent, int[] value, final String target,
            View.OnClickListener listener) {
        // Builds one settings row from the guide's item data. Its switch icon is made visible,
        // tagged with the permission name and drawn on or off from a live microphone check, so
        // each time the dialog opens it shows the current grant.
        RecordPermissionGuide guide = new RecordPermissionGuide();
        View item = guide.addPermissionItem(parent, value, true);
        item.setOnClickListener(listener);
        ImageView imageView = (ImageView) item.findViewById(ResUtils.id("m4399_record_id_micro_switch"));
        imageView.setVisibility(View.VISIBLE);
        imageView.setTag(target);
        imageView.setBackgroundResource(ResUtils.drawable(hasAudioPermission(getActivity())
                ? "m4399_record_set_voice_switch_on"
                : "m4399_record_sett_voice_switch_off"));
    }

    /**
     * judge if has audio permission
     * @return hasPermission
     */
    private boolean hasAudioPermission(Activity activity) {
        try {
            // From Marshmallow on, the grant is read with checkSelfPermission. One device brand is
            // excluded and, like older systems, goes to the microphone probe instead.
            final boolean ua8above = BuildInfo.SDK_INT >= Build.VERSION_CODES.M &&
                    !Build.BRAND.equalsIgnoreCase("blackshark");
            boolean authorized = false;
            if (ua8above) {
                int status = ContextCompat.checkSelfPermission(activity, permissions[0]);
                authorized = status == PackageManager.PERMISSION_GRANTED;
            } else {
                // Probe the microphone by trying to record
                int minBufferSize = AudioRecord.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                // The probe opens the mic at 44100 Hz, 16-bit stereo, with the smallest buffer the
                // system accepts. If the mic is blocked, startRecording either throws or leaves
                // the state not recording, and either way authorized ends false.
                AudioRecord audioRecordTest =
                        new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                                 minBufferSize);
                try {
                    audioRecordTest.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if(audioRecordTest.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    authorized = true;
                }else{
                    authorized = false;
                }
                // Stops and releases the probe so the mic is not held after the check; an
                // exception anywhere from construction onward reaches the outer catch and yields
                // false.
                audioRecordTest.stop();
                audioRecordTest.release();
            }
            return authorized;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void initView() {

    }

    /**
     * show permission dialog
     */
    private void showPermissionDialog(final Activity context) {
        // If the mic has been granted by now, it goes straight to the capture request instead of
        // showing the dialog.
        if (hasAudioPermission(context)) {
            requestCaptureIntent(context);
            return;
        }
        BaseDialog.DialogBuilder builder =
                new BaseDialog.DialogBuilder().title(ResUtils.string("m4399_record_permission_open_title"))
                        .width(ResUtils.dimen("m4399_ope_dialog_width_304"))
                        .layout(ResUtils.layout("m4399_record_permission_set_dialog"));
        new ContentDialog(context, builder) {
            @Override
            protected void onInitView() {
                // Recording that the settings dialog was shown makes the later menu re-show in
                // onActivityResult wait 50 ms instead of 0.
                pendingAction = 50;
                LinearLayout parent =
                        (LinearLayout) findViewById(ResUtils.id("m4399_record_permission_item"));
                // Adds one row for each guide item except the last. Clicking a row closes the
                // dialog and opens this app's system details page; the return from that page
                // arrives in onActivityResult as request code 3.
                for (int i = 0; i < RecordPermissionGuide.permissionItems.length - 1; i++) {
                    final String permission = permissions[i];
                    addPermissionItem(parent, RecordPermissionGuide.permissionItems[i],
                            permission, new View.OnClickListener() {
                                public void onClick(View v) {
                                    dismiss();
                                    final Intent intent = new Intent();
                                    intent.setAction(
                                            "android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.parse(
                                            "package:" + context.getPackageName()));
                                    // Request code 3: application details settings
                                    PermissionFragment.this.startActivityForResult(intent, 3);
                                }
                            });
                }

                setVisible(ResUtils.id("m4399_record_set_margin"), true);
                // Closing the dialog ends the flow: the host activity finishes and the record menu
                // opens on whatever activity DeviceManager reports as current.
                setClickListener(ResUtils.id("m4399_ope_id_iv_close"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                                context.finish();
                                RecordMenuHelper.showRecordMenu(DeviceManager.getInstance().getActivity());
                            }
                        });
            }
        }.show();
    }

    /**
     * request mediaProjection permission intent
     */
    private void requestCaptureIntent(Activity activity) {
        // Request code 2: media projection
        startActivityForResult(((MediaProjectionManager) activity.getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(),
                2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // No view is inflated; the fragment only sends requests and receives their results.
        return null;
    }

    @Override
    protected int layoutId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request flow starts as soon as the fragment is created, before any view exists.
        checkAndRequest(getActivity());
    }

    /**
     * request audio permission
     */
    private void checkAndRequest(final Activity activity) {
        // Nothing is requested for an activity that is no longer alive; if the mic is already
        // granted, the audio request is skipped.
        if (SystemChecks.isAlive(activity)) {
            if (hasAudioPermission(activity)) {
                requestCaptureIntent(activity);
            } else {
                // Request code 1: record audio permission
                requestPermissions(permissions, 1);
            }
            // requestPermissions returns at once, so this snapshot is taken before the user
            // answers.
            updateRationaleState(activity);
        }
    }

    private boolean updateRationaleState(final Activity activity) {
        // The rationale call returns false before the first request or after a permanent denial,
        // and true after an ordinary denial; the stored value is the negation of that.
        return permissionDenied = !ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permissions[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            Activity activity = getActivity();
            if (activity != null) {
                boolean authorized = false;
                // Every grant must pass, and the loop stops at the first denial. An empty
                // grantResults, which the system gives when the request is interrupted, leaves
                // authorized false.
                for (int authResult : grantResults) {
                    authorized = authResult == PackageManager.PERMISSION_GRANTED;
                    if (!authorized) break;
                }

                // Both the grant result and a fresh hasAudioPermission check must pass, so on the
                // probe path a mic that still cannot record counts as denied.
                if (authorized && hasAudioPermission(activity)) {
                    requestCaptureIntent(activity);
                } else {
                    // Checking if has denied the permissions but tagged 'DO NOT ASK ANYMORE'.
                    boolean foreverDenied = false;
                    // shouldShowRequestPermissionRationale() can't distinguish the permission been
                    // never requested and been denied forever, so use permissionDenied to tag.
                    if (permissionDenied && updateRationaleState(activity)) {
                        // Example: the rationale was hidden before the request (permissionDenied
                        // true) and is still hidden after the denial, so the system will not ask
                        // again and the settings dialog is offered instead.
                        foreverDenied = true;
                        showPermissionDialog(activity);
                    }

                    // An ordinary denial or dismissal closes the host activity and returns to the
                    // record menu.
                    if (!foreverDenied) {
                        //Restart menu interface
                        activity.finish();
                        RecordMenuHelper.showRecordMenu(DeviceManager.getInstance().getActivity());
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Activity activity = getActivity();
        if (activity == null) return;

        // Back from app settings with the mic still denied: the dialog is shown again and the host
        // activity stays open.
        if (requestCode == 3
                && ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog(activity);
        } else {
            // Only an approved capture request (code 2 with RESULT_OK) starts the service, with
            // the result code and the consent intent passed on.
            if (resultCode == Activity.RESULT_OK && requestCode == 2)
                RecordService.startCapture(activity, resultCode, intent);
            // Here might be canceled the request permission mediaProjection result,
            // or been denied the permission.
            else {
                // The menu comes back only when no suspension is active. It is posted through the
                // manager's handler after pendingAction ms (0, or 50 once the settings dialog was
                // shown), so it runs after this callback has returned.
                if(!SuspensionManager.getInstance().isActive()){
                    RecordManager.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //reshow menu interface
                            RecordMenuHelper.showRecordMenu(DeviceManager.getInstance().getActivity());
                        }
                    },pendingAction);
                }
            }
            // Every path except the code-3 retry closes the host activity.
            activity.finish();
        }
    }

    @Override
    public void onExit() {
        super.onExit();

        if (getActivity() == null) return;

        // getOrientation gives the display rotation; for value 3 the exit uses the left-slide
        // animation pair.
        int or = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
        // 3: reverse landscape
        if (or == 3) {
            getActivity().overridePendingTransition(ResUtils.anim("m4399_ope_support_slide_in_left"),
                    ResUtils.anim("m4399_ope_support_slide_out_left"));
        }
    }
}
