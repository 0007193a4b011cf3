/*
 * Runs a background task through LoadingPresenter and passes its result along a ChainProcessor of
 * three steps, in order: a NetworkErrorDialog, a ResultFailureDialog, then a forwarder to the
 * caller's ResultCallback5. Both dialog steps retry by calling load() again.
 */
package cn.m4399.operate;

import result.Result;
import android.app.Activity;

import zendezo.dialog.NetworkErrorDialog;
import zendezo.dialog.ResultFailureDialog;

/**
 * 数据获取任务
 */
public class CallbackTask<T> extends LoadingPresenter<T> {
    private final ResultCallback5<T> resultCallback;

    public CallbackTask(Activity activity, TaskCallback2<T> backgroundTask,
            ResultCallback5<T> resultCallback) {
        super(activity, backgroundTask);
        this.resultCallback = resultCallback;
    }

    @Override
    protected ChainProcessor<T> createView() {
        // Steps are added in this fixed order. Each step comes from a protected factory method, so
        // a subclass can replace any one of them without touching the chain.
        return new ChainProcessor.Builder<T>()
                .addStep(createLoadingStep())
                .addStep(createErrorStep())
                .addStep(createResultStep())
                .build();
    }

    protected ResultHandler<T> createResultStep() {
        return new ForwardingCallback<>(new ResultCallback5<T>() {
            @Override
            public void onResult(Result<T> result) {
                resultCallback.onResult(result);
            }
        });
    }

    protected ResultHandler<T> createErrorStep() {
        return new ResultFailureDialog<>(activity, new VoidCallback() {
            @Override
            public void onInvoke() {
                load();
            }
        });
    }

    /**
     * Its retry action, like the error step's, calls load() rather than the caller's callback.
     */
    protected ResultHandler<T> createLoadingStep() {
        return new NetworkErrorDialog<>(activity, new VoidCallback() {
            @Override
            public void onInvoke() {
                load();
            }
        });
    }
}
