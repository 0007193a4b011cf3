package cn.m4399.operate;

/**
 * How an ffmpeg run ended: its exit code (0 is success), the time it took in ms, and a message:
 * the output file on success, otherwise what went wrong.
 */
public class FfmpegResult {
    /**
     * FfmpegTask uses -2 for a cancelled run. Other values are ffmpeg's exit code.
     */
    public final int code;
    /**
     * Counted from the task's start. It is 0 when the run was cancelled before starting.
     */
    public final long elapsed;
    public final String message;

    public FfmpegResult(int code, long elapsed, String message) {
        this.code = code;
        this.elapsed = elapsed;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FfmpegResult{code=" + code + ", elapsed=" + elapsed + ", message='" + message + "'}";
    }
}
