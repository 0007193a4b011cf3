package cn.m4399.operate;

/**
 * Adapts a ResultCallback3 to ResultHandler by forwarding the result and ignoring the processor.
 */
public class ForwardingCallback<T> implements ResultHandler<T> {

    private final ResultCallback3<T> handler;

    public ForwardingCallback(ResultCallback3<T> handler) {
        this.handler = handler;
    }

    @Override
    public void handleResult(Collections2.Result<T> result, Processor<T> processor) {
        handler.onResult(result);
    }
}
