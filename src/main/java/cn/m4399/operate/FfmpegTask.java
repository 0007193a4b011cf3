package cn.m4399.operate;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.m4399.operate.ffmpeg.Ffmpeg;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One ffmpeg run through the native library, which FfmpegLoader must have loaded. ffmpeg tells
 * nothing of its progress, so progress is the time spent over the expected time, which the
 * ProgressSource gives as an amount of work over a speed; it stays below 1 until the run ends.
 */
public class FfmpegTask extends BackgroundTask<FfmpegResult> {
    private static final int CANCELLED = -2;

    /**
     * The work to do (getDuration) and the speed it is done at (getScale, work per ms).
     */
    public interface ProgressSource {
        float getDuration();

        float getScale();
    }

    private final String[] cmd;
    private final ProgressSource source;
    private int runId;
    private boolean started;
    private boolean cancelled;

    public FfmpegTask(String[] cmd, ProgressSource source) {
        this.cmd = cmd;
        this.source = source;
    }

    @Override
    protected FfmpegResult doInBackground(final ProgressCallback callback) {
        final long start = SystemClock.elapsedRealtime();
        // The expected run time in ms, kept at least 1 so the ticker never divides by zero. For
        // example, a duration of 10000 at scale 2 gives 5000 ms.
        final float expected = Math.max(1f, source.getDuration() / source.getScale());
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Capped at 0.99 so the run never looks finished before it ends. At 2500 of 5000
                // ms it reports 0.5.
                callback.onProgress(Math.min(0.99f, (SystemClock.elapsedRealtime() - start) / expected));
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
        try {
            int id;
            // exec and started are set under the same lock that cancel takes. So a cancel either
            // stops the start or sees started and stops the run.
            synchronized (this) {
                if (cancelled) {
                    return new FfmpegResult(CANCELLED, 0, "cancelled");
                }
                id = runId = Ffmpeg.exec(cmd, TextUtils.join(" ", cmd));
                started = true;
            }
            // Waits outside the lock so that cancel can get in while ffmpeg runs.
            int code = Ffmpeg.waitFor(id);
            long elapsed = SystemClock.elapsedRealtime() - start;
            synchronized (this) {
                // A cancelled run reports CANCELLED whatever exit code ffmpeg returned.
                if (cancelled) {
                    return new FfmpegResult(CANCELLED, elapsed, "cancelled");
                }
            }
            // On success, the last argument is reported as the output path.
            return new FfmpegResult(code, elapsed, code == 0 ? cmd[cmd.length - 1] : "ffmpeg exited with " + code);
        } finally {
            // Stops the ticker on every path, including the early cancelled return.
            ticker.shutdownNow();
        }
    }

    /**
     * Stops the run; one not started yet never starts. It then ends without success.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (started) {
            Ffmpeg.cancel(runId);
        }
    }
}
