package ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import app.ui.BaseDialog;
import app.ui.NavigationBar;
import cn.m4399.operate.PairListener;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.WebViewUrlHandler;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebViewEventClient;

/**
 * A dialog that shows a page in its layout's AlWebView (id m4399_webview_parent). The page loads
 * once the dialog is created, after the subclass hooks have added their script interfaces and
 * clients; a page that cannot be loaded shows the layout's error view, whose tap reloads it.
 * The builder's title, when set, goes into a navigation bar.
 */
public class BaseWebDialog extends BaseDialog implements PairListener {
    protected final String url;
    protected final int progressStyle;
    /** The page view, under the names that subclasses use. */
    protected AlWebView webView;
    protected AlWebView webContainer;
    protected AlWebView jsBridge;
    protected View errorView;

    /** The url falls back to the builder's; progressStyle is the AlWebView's. */
    public BaseWebDialog(Activity activity, String url, int progressStyle, BaseDialog.DialogBuilder builder) {
        super(activity, builder);
        // A null or empty url takes the builder's url.
        this.url = TextUtils.isEmpty(url) ? builder.getUrl() : url;
        this.progressStyle = progressStyle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An orientation of -1 leaves the activity's orientation as it is; without an owner
        // activity nothing is set.
        if (builder.getOrientation() != -1 && getOwnerActivity() != null) {
            getOwnerActivity().setRequestedOrientation(builder.getOrientation());
        }
        // The page loads only here, after super.onCreate, so the client and script interfaces
        // added during view setup are in place first.
        webView.init(url, this, getUrlHandlers());
    }

    @Override
    protected void initView() {
        // All three names point to one view; assigning one of them later does not change the
        // others.
        webView = webContainer = jsBridge = findViewById(ResUtils.id("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
        webView.setWebViewClient(new WebViewEventClient(getContext(), webView) {
        });
        CharSequence title = builder.getTitle(getContext());
        ViewStub nav = findViewById(ResUtils.id("m4399_webview_stub_outside_nav"));
        // The outside navigation bar is inflated only when there is a title and the layout has the
        // stub.
        if (!TextUtils.isEmpty(title) && nav != null) {
            nav.inflate();
        }
        if (findViewById(ResUtils.id("m4399_navigation_bar")) != null) {
            new NavigationBar(getWindow().getDecorView()).setTitle(String.valueOf(title))
                    .setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The return button goes through onBackPressed, so it steps back in
                            // the page history before it closes the dialog.
                            onBackPressed();
                        }
                    });
        }
        // Runs last, so subclasses find webView and the navigation bar already set up.
        setupContent();
    }

    protected void setupContent() {
    }

    /** The handlers that may take a URL over; urlHandlers() by default. */
    protected WebViewUrlHandler[] getUrlHandlers() {
        return urlHandlers();
    }

    protected WebViewUrlHandler[] urlHandlers() {
        return new WebViewUrlHandler[0];
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJsInterface(object, name);
    }

    /** For pages that call back with a url and its parameters. */
    public void jsCallback(String url, String params) {
    }

    @Override
    public void onPair(String url, String message) {
        // A pairing failure is shown like a page error.
        onPageError(url, message);
    }

    /** Hides the page behind the error view; a tap on the view loads the dialog's page again. */
    public void onPageError(String url, String desc) {
        // The error view is inflated once and reused; a layout without the stub leaves the page as
        // it is.
        if (errorView == null) {
            ViewStub stub = findViewById(ResUtils.id("m4399_webview_stub_error_view"));
            if (stub == null) {
                return;
            }
            errorView = stub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // The listener is set again on each error and replaces the one before.
        errorView.findViewById(ResUtils.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        // Reloads the dialog's own url, not the url that failed.
                        webView.reload(BaseWebDialog.this.url);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and closes the dialog only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
