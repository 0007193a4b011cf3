/*
 * Callback that receives one string key and value pair.
 */
package cn.m4399.operate;

public interface PairListener {

    void onPair(String key, String value);
}
