package cn.m4399.operate;

/**
 * 任务的启动器
 */
public interface TaskLauncher {
    /**
     * Starts the task without reporting its result.
     */
    void start();

    /**
     * @param resultCallback 结果回调
     */
    void startWithCallback(ResultCallback5<Void> resultCallback);
}
