package cn.m4399.operate;


import result.Result;
/**
 * Adapts a ResultCallback5 to ResultHandler by forwarding the result and ignoring the processor.
 */
public class ForwardingCallback<T> implements ResultHandler<T> {

    private final ResultCallback5<T> handler;

    public ForwardingCallback(ResultCallback5<T> handler) {
        this.handler = handler;
    }

    @Override
    public void handleResult(Result<T> result, Processor<T> processor) {
        handler.onResult(result);
    }
}
