/*
 * Runs a computation on the thread the executor supplies and relays its lifecycle to a callback on
 * the main thread. The sequence is start and progress 0, then any progress the subclass reports,
 * then progress 1 with the result, or the thrown error instead. Posting everything through one
 * main-looper handler keeps the callbacks in the order they were posted.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

public abstract class BackgroundTask<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract T doInBackground(ProgressCallback callback);

    public void executeOn(TaskExecutor executor, TaskCallback<T> callback) {
        executor.submit(this, callback);
    }

    /**
     * Catches Throwable, so errors as well as exceptions end in onError instead of escaping the
     * worker thread.
     */
    final void runTask(final TaskCallback<T> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                callback.onProgress(0);
            }
        });

        try {
            final T result = doInBackground(new ProgressCallback() {
                @Override
                public void onProgress(final float progress) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress);
                        }
                    });
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(1);
                    callback.onSuccess(result);
                }
            });
        } catch (final Throwable t) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(t);
                }
            });
        }
    }

    protected interface ProgressCallback {
        void onProgress(float progress);
    }
}
