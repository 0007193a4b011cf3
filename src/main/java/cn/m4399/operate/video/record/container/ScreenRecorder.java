/*
 * Records the screen of a MediaProjection to an MP4 file through MediaRecorder. The constructor
 * scales the real screen size to a target with a fixed short edge, then settles once on a width,
 * height and frame rate that an AVC encoder supports. startRecording applies those values to the
 * recorder and to a virtual display that mirrors the screen into the recorder's surface. Callers
 * set the output path before starting and call stopRecording to release both. recorder and
 * virtualDisplay are null whenever nothing is held.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

class ScreenRecorder {
    private final int densityDpi;
    /**
     * Holds width, height and frame rate in that order, fixed at construction.
     */
    private final int[] videoParams;

    MediaRecorder recorder;
    VirtualDisplay virtualDisplay;
    String outputPath;

    public ScreenRecorder(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // The short edge is 480 below Android P and 720 otherwise; the long edge keeps the
        // aspect ratio of the screen.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        int fitWidth = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? 480 : 720;
        int fitHeight;
        // A portrait 1080x2340 screen on Android P or later gives 720x1560; the same screen in
        // landscape gives 1560x720, the short edge staying 720. A square screen takes the
        // landscape branch and gives 720x720.
        if (dm.heightPixels > dm.widthPixels) {
            fitHeight = (int) ((float) dm.heightPixels / dm.widthPixels * fitWidth);
        } else {
            fitHeight = fitWidth;
            fitWidth = (int) ((float) dm.widthPixels / dm.heightPixels * fitWidth);
        }
        videoParams = chooseVideoParams(fitWidth, fitHeight);
    }

    private int[] chooseVideoParams(int width, int height) {
        double scaleRatio = 0.0;

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        MediaCodecInfo.VideoCapabilities videoCapabilities = null;

        for (MediaCodecInfo info : mediaCodecInfos) {
            String[] supportTypes = info.getSupportedTypes();
            for (String type : supportTypes) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(
                            MediaFormat.MIMETYPE_VIDEO_AVC
                    );
                    if (null == cap || null == cap.getVideoCapabilities()) {
                        continue;
                    }
                    // get video capabilities
                    MediaCodecInfo.VideoCapabilities capabilities = cap.getVideoCapabilities();

                    int widthUpper = capabilities.getSupportedWidths().getUpper();
                    int heightUpper = capabilities.getSupportedHeights().getUpper();
                    // align size
                    int alignedWidth;
                    // Sizes are rounded down to the encoder's alignment: 1560 with an alignment of
                    // 16 becomes 1552.
                    if (width % capabilities.getWidthAlignment() != 0) {
                        alignedWidth = width - width % capabilities.getWidthAlignment();
                    } else {
                        alignedWidth = width;
                    }
                    int alignedHeight;
                    if (height % capabilities.getHeightAlignment() != 0) {
                        alignedHeight = height - height % capabilities.getHeightAlignment();
                    } else {
                        alignedHeight = height;
                    }
                    // verify if it satisfies our need
                    if (widthUpper >= alignedWidth && heightUpper >= alignedHeight
                            && capabilities.isSizeSupported(alignedWidth, alignedHeight)) {
                        // The first AVC encoder that accepts the aligned size wins. Its top frame
                        // rate at that size is used, capped at 30.
                        int frameRateUpper = capabilities
                                .getSupportedFrameRatesFor(alignedWidth, alignedHeight).getUpper().intValue();
                        return new int[]{alignedWidth, alignedHeight, frameRateUpper < 30 ? frameRateUpper : 30};
                    }

                    // Otherwise keep the encoder which allows the largest scale, capped at 1.0
                    double scale = Math.min(widthUpper / (double) width, heightUpper / (double) height);
                    // A 720x1560 target on an encoder limited to 4096x1170 gives scale min(5.69,
                    // 0.75) = 0.75. If no encoder accepts the aligned size, the largest such scale
                    // is kept and the size is shrunk by it below.
                    if (scale > scaleRatio) {
                        scaleRatio = Math.min(1.0, scale);
                        videoCapabilities = capabilities;
                    }
                }
            }
        }

        int adjustedWidth = (int) (width * scaleRatio);
        int adjustedHeight = (int) (height * scaleRatio);

        int frameRate;
        // Continuing the example, 720x1560 at 0.75 is 540x1170, which aligned to 16 becomes
        // 528x1168. The encoder's top frame rate at that size is then capped at 30. Without any
        // AVC capabilities the frame rate defaults to 30.
        if (null != videoCapabilities) {
            int widthAlign = videoCapabilities.getWidthAlignment();
            int heightAlign = videoCapabilities.getHeightAlignment();
            if (adjustedWidth % widthAlign != 0) {
                adjustedWidth -= adjustedWidth % widthAlign;
            }
            if (adjustedHeight % heightAlign != 0) {
                adjustedHeight -= adjustedHeight % heightAlign;
            }
            frameRate = videoCapabilities
                    .getSupportedFrameRatesFor(adjustedWidth, adjustedHeight).getUpper().intValue();
            if (frameRate >= 30) {
                frameRate = 30;
            }
        } else {
            frameRate = 30;
        }

        return new int[]{adjustedWidth, adjustedHeight, frameRate};
    }

    ScreenRecorder startRecording(MediaProjection projection) {
        boolean recordAudio = RecordSettings.isVoiceSwitchOn();
        // Each call creates a new recorder, and outputPath must already be set through
        // setOutputPath. Sources are set before the output format and encoders after it, the order
        // MediaRecorder requires.
        recorder = new MediaRecorder();

        // Set config
        if (recordAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoParams[0], videoParams[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (recordAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        int frameRate = videoParams[2];
        // 720x1560 at 30 fps gives 33,696,000, which divided by 30 and multiplied by 6 is a bit
        // rate of 6,739,200 bits per second.
        int significantFactor = videoParams[0] * videoParams[1] * videoParams[2];
        // Six bits per pixel at 30 fps, scaled by the frame rate
        recorder.setVideoEncodingBitRate(significantFactor / 30 * 6);
        recorder.setVideoFrameRate(frameRate);

        // A failed prepare is logged and the recorder released; no virtual display is created.
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            // The same instance is returned either way; after a failed prepare, recorder is null
            // and virtualDisplay is not set.
            return this;
        }

        // From Android 14, a projection captures only once a callback is registered.
        projection.registerCallback(new MediaProjection.Callback() { }, null);
        // AUTO_MIRROR makes the display copy the default screen, drawing into the recorder's input
        // surface at the chosen video size and the screen's density.
        virtualDisplay = projection.createVirtualDisplay(
                "op-recorder",
                videoParams[0],
                videoParams[1],
                densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(),
                null,
                null
        );

        return this;
    }

    ScreenRecorder setOutputPath(String path) {
        outputPath = path;
        return this;
    }

    void stopRecording() {
        if (null != virtualDisplay) {
            // The display is detached and released before the recorder stops, so it no longer
            // draws into the recorder's surface while that surface is torn down.
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (null != recorder) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // for instance when stopped right after starting.
                recorder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
                // When stop fails, the failed recorder is still released below.
            }
            recorder.release();
            recorder = null;
        }
    }
}
