/*
 * Callback that receives a result code, a message and a sign string.
 */
package cn.m4399.operate;

public interface ResultCallback2 {
    void onResult(int code, String msg, String sign);
}
