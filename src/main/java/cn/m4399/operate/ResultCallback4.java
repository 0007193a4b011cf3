package cn.m4399.operate;


import result.Result;
/**
 * 有结果的回调
 *
 * @param <R> 结果的数据类型
 */
public class ResultCallback4<R> {
    /**
     * 发起调用
     */
    public void onStart() { }

    /**
     * 调用结束。
     */
    public void onResult(Result<R> result) { }

    /**
     * 返回进度。
     */
    public void onProgress(long... progress) {
    }
}
