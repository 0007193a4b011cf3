/*
 * Runs background tasks on a fixed pool of threads. Each task receives the callback and reports
 * through it from a pool thread.
 */
package cn.m4399.operate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步任务执行器。
 */
public class TaskExecutor {
    private final ExecutorService executor;

    public TaskExecutor(int maxThreads) {
        // newFixedThreadPool throws IllegalArgumentException when maxThreads is zero or less.
        executor = Executors.newFixedThreadPool(maxThreads);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public <T> void submit(final BackgroundTask<T> task,
            final TaskCallback<T> callback) {
        // After shutdown the task is dropped without calling the callback.
        if (!executor.isShutdown()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    task.runTask(callback);
                }
            });
        }
    }
}
