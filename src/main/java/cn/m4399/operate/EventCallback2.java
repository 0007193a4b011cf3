/*
 * Receives an event as a numeric code, a message and game box info.
 */
package cn.m4399.operate;

public interface EventCallback2 {
    void onEvent(long code, String msg, GameBoxInfoCopy gameBoxInfo);
}
