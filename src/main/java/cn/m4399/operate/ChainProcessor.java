/*
 * Passes a result through an ordered list of handlers. Each handler receives this processor and
 * calls process to hand the result on; a handler that does not call it ends the chain.
 */
package cn.m4399.operate;

import result.Result;
import java.util.ArrayList;
import java.util.List;

public class ChainProcessor<T> implements Processor<T> {
    private final List<ResultHandler<T>> handlers;
    /**
     * Position of the next handler. start resets it, and past the end process does nothing.
     */
    private int index;

    public ChainProcessor(List<ResultHandler<T>> handlers) {
        this.handlers = handlers;
    }

    @Override
    public synchronized void process(Result<T> r) {
        if (handlers.size() > index) {
            handlers.get(index++).handleResult(r, this);
        }
    }

    public synchronized void start(Result<T> r) {
        index = 0;
        process(r);
    }

    public static class Builder<T> {
        private final List<ResultHandler<T>> handlers = new ArrayList<>();

        public Builder<T> addStep(ResultHandler<T> handler) {
            handlers.add(handler);
            return this;
        }

        public ChainProcessor<T> build() {
            // Copies the steps, so later addStep calls leave already built chains unchanged.
            return new ChainProcessor<>(new ArrayList<>(handlers));
        }
    }
}
