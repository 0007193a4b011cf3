/*
 * Pairs a numeric error code with its message; the one-argument constructor always sets the code
 * to 1.
 */
package cn.m4399.operate.support.network;

/**
 * Err message
 */
public class ErrorCode {

    final int code;
    final String message;

    public ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode(String message) {
        this.code = 1;
        this.message = message;
    }
}
