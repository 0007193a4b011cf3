package cn.m4399.operate;

import android.app.Activity;

/**
 * Both factories take the same arguments and differ only in the LoadingPresenter implementation
 * they return.
 */
public class TaskFactory {
    /**
     * Creates a task backed by {@link ResultAction}.
     *
     * @param activity  activity
     * @param task      task
     * @param onResult  callback
     * @param <T>       type
     * @return the task
     */
    public static <T> LoadingPresenter<T> createLoader(Activity activity,
                                                       TaskCallback2<T> task,
                                                       ResultCallback5<T> onResult) {
        // Used for fire-and-forget reporting, as in the activation report.
        return new ResultAction<>(activity, task, onResult);
    }

    /**
     * Creates a task backed by {@link CallbackTask}.
     *
     * @param activity  activity
     * @param task      task
     * @param onResult  callback
     * @param <T>       type
     * @return the task
     */
    public static <T> LoadingPresenter<T> createFetcher(Activity activity,
                                                        TaskCallback2<T> task,
                                                        ResultCallback5<T> onResult) {
        // Used where the caller needs the parsed result, as in the activation check.
        return new CallbackTask<>(activity, task, onResult);
    }
}
