/*
 * Bridges a WebView file input to a system picker: onShowFileChooser keeps the page's callback and
 * starts the picker from the fragment, and onActivityResult hands over the picked files, or null
 * on cancel, then drops the callback. At most one callback waits at a time.
 */
package cn.m4399.operate.support.component.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Lets a page's file input pick a file: the picker is started from the fragment, whose
 * onActivityResult hands the result back here.
 */
public class FileChooseWebChromeClient extends AlWebView.ChromeClient {
    private static final int REQUEST_FILE = 0x4399;
    private final Fragment fragment;
    private ValueCallback<Uri[]> pending;

    public FileChooseWebChromeClient(Fragment fragment, AlWebView webView) {
        super(webView);
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An older request still waiting is answered with null, which cancels it, so it is not
        // left open when it is replaced.
        if (pending != null) {
            pending.onReceiveValue(null);
        }
        pending = callback;
        try {
            fragment.startActivityForResult(params.createIntent(), REQUEST_FILE);
        } catch (ActivityNotFoundException e) {
            pending = null;
            callback.onReceiveValue(null);
        }
        // True means this client now owns the callback.
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE && pending != null) {
            pending.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            pending = null;
        }
    }
}
