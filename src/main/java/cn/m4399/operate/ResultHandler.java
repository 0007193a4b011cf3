package cn.m4399.operate;

import result.Result;

/**
 * One step of a ChainProcessor: handles a result, then may hand it on to the processor.
 */
public interface ResultHandler<T> {
    /**
     * If a step does not hand the result on to the processor, the chain stops there.
     */
    void handleResult(Result<T> result, Processor<T> processor);
}
