/*
 * Connects a data source to a view: load asks the source for data one request at a time and passes
 * the result to the view that the subclass builds.
 */
package cn.m4399.operate;

import result.Result;
import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MVP's presenter.
 */
public abstract class LoadingPresenter<T> {
    protected final Activity activity;
    private final TaskCallback2<T> dataSource;
    private final ChainProcessor<T> view;
    private final AtomicBoolean loading;

    public LoadingPresenter(Activity activity, TaskCallback2<T> dataSource) {
        this.activity = activity;
        this.dataSource = dataSource;
        // Called from the constructor, so a subclass's own field initializers have not run yet;
        // activity is already set and may be used.
        view = createView();
        loading = new AtomicBoolean(false);
    }

    protected abstract ChainProcessor<T> createView();

    public void load() {
        // A load requested while another is in flight is dropped, not queued; the flag is cleared
        // only after the view has taken the result.
        if (loading.compareAndSet(false, true)) {
            dataSource.onResult(new ResultCallback5<T>() {
                @Override
                public void onResult(Result<T> data) {
                    view.start(data);
                    loading.set(false);
                }
            });
        }
    }
}
