/*
 * Receives a ResultCallback5 through which the implementer delivers its outcome.
 */
package cn.m4399.operate;

public interface TaskCallback2<T> {

    void onResult(ResultCallback5<T> outcomeCallback);
}
