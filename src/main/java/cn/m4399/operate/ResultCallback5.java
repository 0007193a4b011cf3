/*
 * Callback that receives one Result carrying a typed value.
 */
package cn.m4399.operate;


import result.Result;
public interface ResultCallback5<T> {
    /**
     * 完成结果的回调
     */
    void onResult(Result<T> result);
}
