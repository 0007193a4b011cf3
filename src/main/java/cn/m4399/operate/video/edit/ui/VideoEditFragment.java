/*
 * Trim-and-publish screen for a local video: a MediaPlayer renders to a SurfaceView while a seek
 * bar with start, end and main thumbs picks the range to keep. Surface callbacks create and
 * release the player, and a self-rescheduling runnable keeps the main thumb in step with playback.
 * Publish or exit either uses the input file untouched or clips the chosen range through a chain
 * of storage check, storage guard and progress dialog, caching the last successful request so
 * repeat taps skip re-encoding. Two atomic flags keep user actions one at a time and make teardown
 * run once.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.LabelConfigLoader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.VideoEditor;
import cn.m4399.operate.VideoPublisher;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.BaseFragment;
import result.Result;
import zendezo.startup.StartupController;
import app.ui.BaseDialog;
import app.ui.ContentDialog;
import ui.MessageDialog;

public class VideoEditFragment extends BaseFragment {

    /**
     * Value for one clip job; equals lets clipVideo compare a new request with lastClip and skip
     * encoding when nothing changed.
     */
    static class ClipRequest {
        public final String inputPath;
        public final long startMs;
        public final long durationMs;
        public final String outputPath;

        public ClipRequest(String inputPath, long startMs, long durationMs, String outputPath) {
            this.inputPath = inputPath;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.outputPath = outputPath;
        }

        @Override
        public boolean equals(Object obj) {
            // A null or other-type argument yields false, so a null lastClip never matches.
            if (obj instanceof ClipRequest) {
                ClipRequest that = (ClipRequest) obj;
                // TextUtils.equals treats two null paths as equal.
                return TextUtils.equals(inputPath, that.inputPath)
                        && startMs == that.startMs
                        && durationMs == that.durationMs
                        && TextUtils.equals(outputPath, that.outputPath);
            }

            return false;
        }
    }

    private FrameLayout videoLayout;
    private SurfaceView videoSurface;
    private FrameLayout tipsLayout;
    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;
    private MediaPlayer mediaPlayer;
    /**
     * Intrinsic video size from the size-changed callback; while zero, updateVideoLayout does
     * nothing.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Position saved when the player is released and sought back to once a new player is prepared.
     */
    private int resumePosition;
    /**
     * True only between a start made here and the next pause or completion; the completion
     * listener acts only while it is true.
     */
    private boolean playing;
    private ValueAnimator seekAnimator;
    /**
     * Main-looper handler, so progress ticks and delayed busy resets run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Busy flag shared by publish and exit; see tryBegin.
     */
    private final AtomicBoolean actionRunning = new AtomicBoolean(false);
    /**
     * Once true, finishEditing ignores further calls.
     */
    private final AtomicBoolean finishing = new AtomicBoolean(false);
    /**
     * Package-visible so the clip callback classes can reach storageGuard, clipper and lastClip.
     */
    StartupController storageGuard;
    VideoEditor clipper;
    /**
     * Last request that encoded successfully, stored by ProgressDoneCallback; null until the first
     * success.
     */
    ClipRequest lastClip;
    private String inputPath;
    private String outputPath;
    // Moves the seek bar along with playback and pauses at the end thumb.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once the player has been released.
            if (null == mediaPlayer) {
                return;
            }

            int end = seekBar.getEnd();
            int current = mediaPlayer.getCurrentPosition();

            // Reschedules every 33 ms, or sooner when the end thumb is closer; e.g. current 9980
            // and end 10000 gives a 20 ms delay so the next tick lands at the end.
            if (current < end) {
                seekBar.setProgress(current);
                handler.postDelayed(this, Math.min(33, end - current));
            } else if (end != mediaPlayer.getDuration()) {
                pausePlayback();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return ResUtils.layout("m4399_ope_video_edit");
    }

    @Override
    protected boolean initData() {
        // If the guard's first launch reports failure, the editor closes.
        storageGuard = new StartupController(getHostActivity());
        storageGuard.launchWithCallback(false, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!result.isSuccess()) {
                    finishEditing();
                }
            }
        });

        clipper = new VideoEditor();

        // Requires arguments carrying the input and output path strings.
        Bundle args = getArguments();
        inputPath = args.getString("input");
        outputPath = args.getString("output");

        return true;
    }

    @Override
    protected void initView() {
        videoLayout = (FrameLayout) findView(ResUtils.id("m4399_ope_id_fl_video"));
        videoSurface = (SurfaceView) findView(ResUtils.id("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(ResUtils.id("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResUtils.id("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResUtils.id("m4399_ope_id_sb_seek_bar"));

        // Must run before any seekWithAnimation call, which reuses this animator.
        initSeekAnimator();

        setOnClick(ResUtils.id("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        setOnClick(ResUtils.id("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPublish();
            }
        });

        // Tips start hidden and appear only if the user never confirmed them and the remote config
        // supplies text.
        hideTips();
        if (!isTipsShown()) {
            loadTips();
        }
        setOnClick(ResUtils.id("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTipsOkayed();
                hideTips();
            }
        });

        seekBar.setPath(inputPath);
        // Changes reported with updateMainThumb false are ignored; otherwise playback pauses and
        // the player seeks to the new position.
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnChangedListener() {
            @Override
            public void onChanged(int position, boolean updateMainThumb) {
                if (updateMainThumb) {
                    pausePlayback();
                    seekWithAnimation(position);
                }
            }
        });

        // Tapping the video toggles play and pause; taps before a player exists do nothing.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == mediaPlayer) {
                    return;
                }

                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });

        videoSurface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Refits the surface only when its bounds actually change.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateVideoLayout();
                }
            }
        });

        videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Any setup exception, such as setDataSource failing, is logged and shown as the
                // error dialog.
                try {
                    preparePlayer(surfaceHolder);
                } catch (Exception e) {
                    Logger.errorAlways(e);
                    showErrorDialog();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The player lives only as long as the surface; releasing here stores
                // resumePosition so the next surfaceCreated resumes from it.
                pausePlayback();
                releasePlayer();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Locks the host to portrait as soon as the fragment attaches.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void loadTips() {
        // Asynchronous; tips show only on a successful result with non-empty text.
        LabelConfigLoader.fetchLabelConfig(new ResultCallback5<LabelConfigLoader.LabelConfig>() {
            @Override
            public void onResult(Result<LabelConfigLoader.LabelConfig> result) {
                if (result.isSuccess()) {
                    LabelConfigLoader.LabelConfig config = result.getData();
                    String tips = config.videoEditTips;
                    if (StringUtils.isNotEmpty(tips)) {
                        showTips(tips);
                    }
                }
            }
        });
    }

    private boolean isTipsShown() {
        // True once the user tapped OK on the tips; stored in shared preferences so it persists.
        return SharedPrefs.getBoolean("video_edit_tips_okayed", false);
    }

    private void seekWithAnimation(int position) {
        // Any running animation is cancelled first so two seek sequences never interleave.
        cancelSeekAnimation();

        if (mediaPlayer == null) {
            return;
        }

        // Seeking onto the end thumb sweeps seeks over 500 ms from at most 5 s before it, so the
        // final frames play out; e.g. current 2000 and end 12000 starts at 7000, current 11000
        // starts at 11000. Other positions jump directly.
        if (seekAnimator != null && position == seekBar.getEnd()) {
            int startValue = Math.max(mediaPlayer.getCurrentPosition(), position - 5 * 1000);
            seekAnimator.setIntValues(startValue, position);
            seekAnimator.start();
        } else {
            performSeek(position, null);
        }
    }

    private void pausePlayback() {
        // No-op unless actually playing, so repeated calls leave the flag and button alone.
        if (null == mediaPlayer || !mediaPlayer.isPlaying()) {
            return;
        }

        mediaPlayer.pause();
        playing = false;
        stopProgressUpdates();
        showPlayButton();
    }

    private void startPlayback() {
        if (null == mediaPlayer || mediaPlayer.isPlaying()) {
            return;
        }

        // When the main thumb is within 100 ms of the end thumb, playback restarts from the start
        // thumb, beginning only after that seek completes.
        if (needsSeekBeforePlay()) {
            seekTo(seekBar.getStart(), new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer player) {
                    hidePlayButton();
                    mediaPlayer.start();
                    playing = true;
                    startProgressUpdates();
                }
            });
        } else {
            hidePlayButton();
            mediaPlayer.start();
            playing = true;
            // Progress updates begin once playback starts, after any restart seek completes.
            startProgressUpdates();
        }
    }

    private void releasePlayer() {
        if (null == mediaPlayer) {
            return;
        }

        // Saved before reset so a newly prepared player can resume here.
        resumePosition = mediaPlayer.getCurrentPosition();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void seekTo(int position, MediaPlayer.OnSeekCompleteListener callback) {
        // An explicit seek cancels any running seek animation first so its frame updates cannot
        // override this target.
        cancelSeekAnimation();
        performSeek(position, callback);
    }

    private void updateVideoLayout() {
        ViewGroup parent = (ViewGroup) videoSurface.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // Waits until both the video size and the parent's laid-out size are known.
        if (0 == videoWidth || 0 == videoHeight || 0 == parentWidth || 0 == parentHeight) {
            return;
        }

        // Scale the surface to fit inside its parent, keeping the video's aspect ratio.
        ViewGroup.LayoutParams videoParams = videoSurface.getLayoutParams();
        // Cross-multiplied comparison of videoWidth/videoHeight against parentWidth/parentHeight,
        // avoiding integer division.
        if (videoWidth * parentHeight > parentWidth * videoHeight) {
            // The video is wider than the parent, so fill the width.
            videoParams.width = parentWidth;
            // E.g. a 1920x1080 video in a 1080x1500 parent: 1920*1500 > 1080*1080, so width 1080
            // and height 1080*1080/1920 = 607.
            videoParams.height = parentWidth * videoHeight / videoWidth;
        } else {
            // A taller video fills the height; e.g. 720x1280 in 1080x1500 gives width
            // 1500*720/1280 = 843 and height 1500.
            videoParams.width = parentHeight * videoWidth / videoHeight;
            videoParams.height = parentHeight;
        }

        videoSurface.setLayoutParams(videoParams);
    }

    private void cancelSeekAnimation() {
        if (null != seekAnimator && seekAnimator.isStarted()) {
            seekAnimator.cancel();
        }
    }

    private boolean needsSeekBeforePlay() {
        // Checks the main thumb, which the completion listener parks on the end thumb, so the next
        // play tap restarts at the start thumb.
        return isNearEnd(seekBar.getProgress());
    }

    private boolean isNearEnd(int position) {
        // Within 100 ms either side, e.g. end 10000 matches positions 9900 through 10100.
        return Math.abs(position - seekBar.getEnd()) <= 100;
    }

    /**
     * Called by ClipProgressListener after a successful clip; sends click event 77 with the clip
     * length in ms as a JSON string, e.g. {"duration":"15000"}.
     */
    final void reportDuration(long durationMs) {
        try {
            ClickEventReporter.reportClickEvent(77,
                    new JSONObject()
                            .put("duration",
                                    Long.toString(durationMs))
                            .toString()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by ShowProgressCallback; the dialog is built non-cancelable and starts the encode in
     * its own initView, so it closes when the encode finishes.
     */
    final void showClipProgress(ClipRequest request, ResultCallback5<Void> callback) {
        BaseDialog.DialogBuilder builder = new BaseDialog.DialogBuilder()
                .layout(ResUtils.layout("m4399_ope_video_edit_progress_dialog"))
                .width(ResUtils.dimen("m4399_dialog_width_medium"))
                .theme(ResUtils.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .title(ResUtils.string("m4399_ope_video_edit_progress_bar_dialog_title"));

        ClipProgressDialog dialog = new ClipProgressDialog(this, getHostActivity(), builder,
                request, callback);
        dialog.show();
    }

    private void publishVideo(String file) {
        // The editor closes only when publishing succeeds; otherwise the user stays on this
        // screen.
        VideoPublisher.publish(getHostActivity(), file, new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    finishEditing();
                }
            }
        });
    }

    private void clipVideo(ResultCallback5<Void> callback) {
        // Range taken from the trim thumbs at tap time, in ms; e.g. start 3000 and end 18000 give
        // startMs 3000 and durationMs 15000.
        ClipRequest request = new ClipRequest(inputPath, seekBar.getStart(),
                seekBar.getEnd() - seekBar.getStart(), outputPath);
        // Same range and paths as the last successful clip, so that run's output file is reused
        // without re-encoding.
        if (request.equals(lastClip)) {
            callback.onResult(Result.SUCCESS);
            return;
        }

        long fileSize = new File(inputPath).length();
        // String concatenation turns a path with no parent into the text "null" instead of a null
        // reference.
        String outputDir = new File(outputPath).getParent() + "";
        // Require free space for the input's size plus a margin.
        StorageChecker checker = new StorageChecker(fileSize + 50000000L);
        // On success ClipStepCallback launches the storage guard, ShowProgressCallback shows the
        // progress dialog, and ProgressDoneCallback caches the request and calls back; a failure
        // at any step reaches the callback as FAILURE.
        checker.checkStorage(getHostActivity(), outputDir, new ClipStepCallback(this, request, callback));
    }

    /**
     * The seek-complete listener is replaced on every call, so a null callback clears one left
     * from an earlier seek.
     */
    private void performSeek(int position, MediaPlayer.OnSeekCompleteListener callback) {
        if (null == mediaPlayer) {
            return;
        }

        mediaPlayer.setOnSeekCompleteListener(callback);
        // API 26+ seeks to the closest frame rather than a sync frame, so the picture matches the
        // thumb position; older versions use the default seek.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(position);
        }
    }

    private void markTipsOkayed() {
        SharedPrefs.saveBoolean("video_edit_tips_okayed", true);
    }

    private void hideTips() {
        tipsLayout.setVisibility(View.GONE);

        RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams)
                videoLayout.getLayoutParams();
        // Without tips the video gets equal 40 dp margins; showTips shrinks them to make room for
        // the tips panel.
        currentParams.topMargin = currentParams.bottomMargin = ResUtils.dp(40);
        videoLayout.setLayoutParams(currentParams);
    }

    private void showTips(String tips) {
        setText(ResUtils.id("m4399_ope_id_tv_tips_text"), tips);

        tipsLayout.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams)
                videoLayout.getLayoutParams();
        currentParams.topMargin = ResUtils.dp(16);
        currentParams.bottomMargin = ResUtils.dp(22);
        videoLayout.setLayoutParams(currentParams);
    }

    /**
     * One animator reused for every end-thumb sweep; each frame issues a seek with no completion
     * callback.
     */
    private void initSeekAnimator() {
        seekAnimator = new ValueAnimator();
        seekAnimator.setDuration(500);
        seekAnimator.setInterpolator(new DecelerateInterpolator());
        seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int position = (int) valueAnimator.getAnimatedValue();
                performSeek(position, null);
            }
        });
    }

    private void startProgressUpdates() {
        // The first tick runs on the next looper pass; the runnable then reposts itself.
        handler.post(progressUpdater);
    }

    private void stopProgressUpdates() {
        // Removing the pending tick ends the self-rescheduling loop.
        handler.removeCallbacks(progressUpdater);
    }

    private void preparePlayer(SurfaceHolder holder) throws Exception {
        mediaPlayer = new MediaPlayer();

        // API 21+ sets AudioAttributes; older versions fall back to the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            mediaPlayer.setAudioAttributes(attrs);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        mediaPlayer.setDisplay(holder);
        mediaPlayer.setScreenOnWhilePlaying(true);

        mediaPlayer.setDataSource(inputPath);

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                videoWidth = width;
                videoHeight = height;

                updateVideoLayout();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Color.alpha(0) is 0, a fully transparent color, which lets the video frames show
                // through once prepared.
                videoSurface.setBackgroundColor(Color.alpha(0));
                // The seek bar range becomes the whole media duration now that it is known.
                seekBar.setRange(0, mediaPlayer.getDuration(), 1000);
                // After a surface is recreated this returns to the saved position; on the first
                // prepare resumePosition is 0.
                seekWithAnimation(resumePosition);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The main thumb is parked on the end thumb so needsSeekBeforePlay restarts from
                // the start thumb on the next tap.
                if (playing) {
                    stopProgressUpdates();
                    seekBar.setProgress(seekBar.getEnd());
                    showPlayButton();
                    playing = false;
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (Logger.isDebug()) {
                    Logger.errorFormat("video error: what %d, extra %d", what, extra);
                }
                showErrorDialog();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.prepareAsync();
    }

    private void showErrorDialog() {
        BaseDialog.DialogBuilder errorDialog = new BaseDialog.DialogBuilder()
                .title(ResUtils.string("m4399_ope_video_edit_video_error_dialog_title"))
                .width(ResUtils.dimen("m4399_dialog_width_medium"))
                .cancelable(false)
                .positive(ResUtils.string("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the error closes the whole editor.
                                dialog.dismiss();
                                finishEditing();
                            }
                        });
        MessageDialog messageDialog = new MessageDialog(getHostActivity(),
                errorDialog, ResUtils.string("m4399_ope_video_edit_video_error_dialog_message"));
        messageDialog.show();
    }

    private void hidePlayButton() {
        playButton.setVisibility(View.INVISIBLE);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);

        // Fades the button in over 300 ms.
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(300);
        playButton.startAnimation(anim);
    }

    private void onPublish() {
        // Ignores taps while another publish or exit is running.
        if (!tryBegin()) {
            return;
        }

        // With no trim the input file is published directly and the clip chain is skipped.
        if (!hasUnsavedChanges()) {
            publishVideo(inputPath);
            // The busy flag clears 500 ms later, so a quick second tap is still ignored.
            resetBusyDelayed(500);
            return;
        }

        clipVideo(new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    publishVideo(outputPath);
                    resetBusyDelayed(500);
                } else {
                    // On failure or cancel the flag clears at once so the user can retry.
                    clearBusy();
                }
            }
        });
    }

    private boolean hasUnsavedChanges() {
        // Only trim-thumb moves count; seeking the main thumb alone is not a change.
        return seekBar.isStartMoved() || seekBar.isEndMoved();
    }

    // Lets only one publish or exit action run at a time.
    private boolean tryBegin() {
        // Returns false when already busy; every path that gets true must end in clearBusy or
        // resetBusyDelayed, or publish and exit stay blocked.
        return actionRunning.compareAndSet(false, true);
    }

    private void clearBusy() {
        actionRunning.set(false);
    }

    private void resetBusyDelayed(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearBusy();
            }
        }, delay);
    }

    private void confirmExit() {
        if (!tryBegin()) {
            return;
        }

        // With no trim there is nothing to save, so the editor closes without asking.
        if (!hasUnsavedChanges()) {
            finishEditing();
            clearBusy();
            return;
        }

        // Three exits: negative discards and closes, positive clips, saves and closes on success,
        // and the close icon returns to editing; each clears the busy flag.
        BaseDialog.DialogBuilder confirmExitDialog = new BaseDialog.DialogBuilder()
                .layout(ResUtils.layout("m4399_ope_video_edit_exit_dialog"))
                .width(ResUtils.dimen("m4399_dialog_width_medium"))
                .title(ResUtils.string("m4399_ope_video_edit_exit_dialog_title"))
                .cancelable(false)
                .negative(ResUtils.string("m4399_ope_video_edit_exit_dialog_negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishEditing();
                                clearBusy();
                            }
                        })
                .positive(ResUtils.string("m4399_ope_video_edit_exit_dialog_positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                clipVideo(new ResultCallback5<Void>() {
                                    @Override
                                    public void onResult(Result<Void> result) {
                                        if (result.isSuccess()) {
                                            // Saves and closes only on a successful clip; on
                                            // failure the editor stays open.
                                            VideoPublisher.save(outputPath);
                                            finishEditing();
                                        }

                                        clearBusy();
                                    }
                                });
                            }
                        });
        new ContentDialog(getHostActivity(), confirmExitDialog) {
            @Override
            protected void initView() {
                // Captured so the anonymous click listener can dismiss this dialog.
                final Dialog dialog = this;
                setOnClick(ResUtils.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        clearBusy();
                    }
                });
            }
        }.show();
    }

    private void finishEditing() {
        // Runs once; later calls from the error dialog, publish, exit or the guard are ignored.
        if (!finishing.compareAndSet(false, true)) {
            return;
        }

        // Pausing first stops progress ticks, and releasing stores resumePosition and frees the
        // player.
        pausePlayback();
        releasePlayer();
        clipper.release();
        // The fragment closes once the guard's launch reports back, whatever the result.
        storageGuard.launch(new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                close();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back uses the same confirmation as the back button and always consumes the event.
        confirmExit();
        return true;
    }
}
