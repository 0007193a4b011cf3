/*
 * A Runnable that holds the arguments for one clip trim. When it runs, it asks CacheWriter to cut
 * lengthMs of video, starting at startMs, from the source file into outputPath, and passes the
 * result to CacheSaveCallback.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.CacheWriter;

class CacheSaveTask implements Runnable {
    final String sourcePath;
    final long startMs;
    final long lengthMs;
    final String outputPath;
    final RecordManager manager;

    CacheSaveTask(RecordManager manager, String sourcePath, long startMs, long lengthMs, String outputPath) {
        this.manager = manager;
        this.sourcePath = sourcePath;
        this.startMs = startMs;
        this.lengthMs = lengthMs;
        this.outputPath = outputPath;
    }

    @Override
    public void run() {
        CacheWriter.trim(sourcePath, startMs, lengthMs, outputPath,
                new CacheSaveCallback(this));
    }
}
