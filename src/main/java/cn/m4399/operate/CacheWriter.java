package cn.m4399.operate;

import result.Result;

/**
 * Keeps a part of the recording cache as a video of its own: a cut without re-encoding, through
 * ffmpeg.
 */
public class CacheWriter {
    /**
     * Writes lengthMs from startMs of the source to the output; the callback gets SUCCESS, or a
     * failure with ffmpeg's message.
     */
    public static void trim(String source, long startMs, long lengthMs, String output,
                            final ResultCallback5<Void> callback) {
        // Each cut gets its own editor, which is released when that cut finishes.
        final VideoEditor editor = new VideoEditor();
        editor.fastClip(source, startMs, lengthMs, output, new ProgressCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(boolean isOk, String msg) {
                // The editor is released before the callback on both success and failure, so the
                // callback must not use it.
                editor.release();
                // Every failure uses code 1; what ffmpeg reported is carried only in the message.
                callback.onResult(isOk ? Result.SUCCESS : new Result<Void>(1, false, msg));
            }

            @Override
            public void onProgress(float progress) {
            }
        });
    }
}
