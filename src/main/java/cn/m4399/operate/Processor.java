package cn.m4399.operate;

import result.Result;

/**
 * Takes a result on to the next step.
 */
public interface Processor<T> {
    /**
     * Gets the whole Result, success or failure, to decide the next step.
     */
    void process(Result<T> result);
}
