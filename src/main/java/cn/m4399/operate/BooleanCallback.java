/*
 * Callback interface that receives a single true or false outcome.
 */
package cn.m4399.operate;

/**
 * 返回bool结果的回调接口
 */
public interface BooleanCallback {
    void onResult(boolean result);
}
