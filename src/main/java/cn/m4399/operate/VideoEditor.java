package cn.m4399.operate;

import java.io.File;

/**
 * It's for video essential processing.
 */
public class VideoEditor {
    private final TaskExecutor executor;

    public VideoEditor() {
        this(1);
    }

    public VideoEditor(int parallel) {
        this.executor = new TaskExecutor(parallel);
    }

    /**
     * Wraps task events for a callback that may be null; progress is estimated from file size over
     * the recorded speed.
     */
    private FfmpegTask runTask(
            String[] cmd, SpeedEstimator speed, final ProgressCallback2 callback) {
        FfmpegTask task = new FfmpegTask(cmd, speed);

        task.executeOn(executor, new TaskCallback<FfmpegResult>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onProgress(float progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onError(Throwable t) {
                Logger.errorAlways(t);
                if (callback != null) {
                    callback.onFinish(false, t.getMessage());
                }
            }

            @Override
            public void onSuccess(FfmpegResult result) {
                boolean successful = result.code == 0;
                if (successful) {
                    // Only successful runs update the stored speed.
                    speed.recordSpeed(result.elapsed);
                }
                if (callback != null) {
                    callback.onFinish(successful, result.message);
                }
            }
        });

        return task;
    }

    public void release() {
        executor.shutdown();
    }

    /**
     * Clip a section of specified video and re-encode the causal video frames.
     *
     * @param src      the video needed clip
     * @param start    start position of clip.
     * @param duration how many we want to clip.
     * @param target   the clipped video will be saved to.
     */
    public FfmpegTask encodeClip(String src, final long start, final long duration,
                                 String target, final ProgressCallback2 callback) {
        String[] cmd = new FFmpegCommandBuilder()
                .input(src)
                .seek(start)
                .duration(duration)
                .threads(1)
                .videoCodec("libopenh264")
                .forceKeyFrames("expr:gte(t,n_forced*5)")
                .vsync("vfr")
                .audioCodec("aac")
                .overwrite()
                .arg(target)
                .build();

        return runTask(cmd, new SpeedEstimator("clip", src), callback);
    }

    /**
     * <h2> Fast clip 快速剪辑(不重新编码)</h2>
     * Clip a section of specified video and give same settings to the source video of
     * the result.
     *
     * @param src      the video needed clip
     * @param start    start position of clip.
     * @param duration how many we want to clip.
     * @param target   the video clipped will be saved to.
     */
    public FfmpegTask fastClip(String src, long start, long duration,
                               String target, final ProgressCallback2 callback) {
        // Stream copy skips re-encoding, so cuts snap to existing key frames.
        String[] cmd = new FFmpegCommandBuilder()
                .input(src)
                .seek(start)
                .duration(duration)
                .videoCodec("copy")
                .audioCodec("copy")
                .overwrite()
                .arg(target)
                .build();

        return runTask(cmd, new SpeedEstimator("fast_clip", src), callback);
    }

    private static class SpeedEstimator implements FfmpegTask.ProgressSource {

        private final String key;
        private final float fileSize;

        public SpeedEstimator(String type, String input) {
            this.key = "video_edit_fun_speed_" + type;
            this.fileSize = new File(input).length();
        }

        @Override
        public float getDuration() {
            // Returns file size in bytes as the duration; with getScale this gives an expected
            // time in ms, e.g. 1 MB at 1024 takes about 1 s.
            return fileSize;
        }

        @Override
        public float getScale() {
            // Assume that the default speed is 1M/s
            return SharedPrefs.getFloat(key, 1024.0f);
        }

        public void recordSpeed(long consume) {
            // Bytes per millisecond; a zero elapsed time would store infinity.
            float speed = fileSize / consume;
            SharedPrefs.saveFloat(key, speed);
        }
    }
}
