package cn.m4399.operate;

/**
 * Single-method callback that receives a finished Result.
 */
public interface ResultCallback3<T> {
    /**
     * 完成结果的回调
     */
    void onResult(Result<T> result);
}
