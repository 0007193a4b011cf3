/*
 * Completion callback; CmUnionPreLogin passes its pre-login code and message.
 */
package cn.m4399.operate;

public interface LoginCallback {

    void onComplete(long sid, String appKey);
}
