package cn.m4399.operate;

/**
 * Result of an authentication step: a code and its message.
 */
public interface AuthCallback {
    /**
     * msg may hold a value rather than text; Authorizer passes the uid.
     */
    void onResult(int code, String msg);
}
