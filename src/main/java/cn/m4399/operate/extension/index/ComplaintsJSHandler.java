package cn.m4399.operate.extension.index;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

/**
 * The complaint page's "CommitComplaintsSuccess" bridge: the page calls onCommitSuccess after a
 * complaint is submitted, and the listener hears of it on the main thread.
 */
@Keep
public class ComplaintsJSHandler {
    private OnCommitListener listener;

    public interface OnCommitListener {
        void onCommitted();
    }

    public void setListener(OnCommitListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        // Methods marked @JavascriptInterface run on a WebView thread, not the main one, so the
        // listener is called from the main looper. It is read when the runnable runs, so a
        // listener set or cleared in between is the one that counts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onCommitted();
                }
            }
        });
    }
}
