/*
 * Single-method contract for initializing an SDK with a Context and callback.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * 抽象的 SDK 初始化接口
 */
public interface SdkInitializer {
    void init(Context context, InitCallback callback);
}
