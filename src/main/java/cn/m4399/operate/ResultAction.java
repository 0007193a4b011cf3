/*
 * Loading presenter that passes each result through two steps: first a network-error dialog, then
 * forwarding to the caller's callback. Retry in the error dialog calls load again.
 */
package cn.m4399.operate;

import result.Result;
import android.app.Activity;

import zendezo.dialog.NetworkErrorDialog;

public class ResultAction<T> extends LoadingPresenter<T> {
    private final ResultCallback5<T> listener;

    public ResultAction(Activity context,
                        TaskCallback2<T> loading,
                        ResultCallback5<T> callback) {
        super(context, loading);
        listener = callback;
    }

    @Override
    protected ChainProcessor<T> createView() {
        ChainProcessor.Builder<T> chain = new ChainProcessor.Builder<>();
        // The error step is added first, so it sees each result before the listener does.
        return chain.addStep(createErrorStep()).addStep(createResultStep()).build();
    }

    protected ResultHandler<T> createResultStep() {
        return new ForwardingCallback<>(new ResultCallback5<T>() {
            @Override
            public void onResult(Result<T> react) {
                listener.onResult(react);
            }
        });
    }

    protected ResultHandler<T> createErrorStep() {
        return new NetworkErrorDialog<>(activity, new VoidCallback() {
            @Override
            public void onInvoke() {
                // Retrying runs the whole load again through the same chain.
                load();
            }
        });
    }
}
