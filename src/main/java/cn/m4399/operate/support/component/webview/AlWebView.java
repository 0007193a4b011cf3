package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.m4399.operate.DownloadTracker;
import cn.m4399.operate.PairListener;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.WebViewUrlHandler;
import cn.m4399.operate.support.network.HttpClientHelper;

/**
 * The SDK's web view: a platform WebView (id m4399_native_webview) under a thin progress bar (id
 * m4399_smooth_progress_bar). It loads an entry page on the domain that DomainRecovery has in use,
 * hands URLs to the handlers it is given through its WebViewEventClient, and tells a PairListener
 * (url, message) when a page cannot be loaded.
 */
public class AlWebView extends FrameLayout {
    /** Progress style 0 shows the bar while a page loads; any other style hides it. */
    public static final int PROGRESS_BAR = 0;

    public DownloadTracker downloadTracker;
    public String initialUrl;
    DomainListener domainListener;

    private final WebView webView;
    private final ProgressBar progressBar;
    private int progressStyle;
    private WebViewEventClient eventClient;
    private WebViewUrlHandler[] urlHandlers;
    private boolean started;

    public AlWebView(Context context) {
        this(context, null);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setId(ResUtils.id("m4399_native_webview"));
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bar is added after the web view, so the FrameLayout draws it on top.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(ResUtils.id("m4399_smooth_progress_bar"));
        // Hidden until the first progress report.
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResUtils.dpToPx(2)));
        // This client drives the progress bar. A client set later that is not a ChromeClient, or
        // one that does not call super, stops the bar.
        webView.setWebChromeClient(new ChromeClient(this));
    }

    /** Told when a page fails: the failing url and a message for the user. */
    interface DomainListener {
        void onDomainChanged(String url, String message);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setLoadsImagesAutomatically(true);
    }

    public void init() {
        initSettings();
    }

    public void prepare() {
        initSettings();
    }

    /**
     * Sets the entry page, the listener told of load failures and the URL handlers, then loads
     * the page. A client set before or after keeps the handlers.
     */
    public void init(String url, final PairListener listener, WebViewUrlHandler... handlers) {
        initSettings();
        setUrlHandlers(handlers);
        // A null listener keeps any listener set earlier.
        if (listener != null) {
            domainListener = new DomainListener() {
                @Override
                public void onDomainChanged(String url, String message) {
                    listener.onPair(url, message);
                }
            };
        }
        // A client set earlier is kept; it already received the handlers in setUrlHandlers.
        if (eventClient == null) {
            setWebViewClient(new WebViewEventClient(getContext(), this) {
            });
        }
        initialUrl = redirect(url);
        // The flag is reset so the new entry page loads even after an earlier start.
        started = false;
        start();
    }

    public void loadUrl(String url, PairListener listener, WebViewUrlHandler... handlers) {
        init(url, listener, handlers);
    }

    public void setUrlHandlers(WebViewUrlHandler... handlers) {
        urlHandlers = handlers;
        if (eventClient != null) {
            eventClient.setUrlFilters(handlers);
        }
    }

    /** Loads the entry page, once. */
    public void start() {
        // Nothing loads while no entry page is set.
        if (!started && initialUrl != null) {
            started = true;
            load(initialUrl);
        }
    }

    public String getEntryUrl() {
        return initialUrl;
    }

    public void load(String url) {
        // The url is loaded as given, with no domain rewrite; loadPage does the rewrite.
        webView.loadUrl(url);
    }

    /** Loads a page on the domain in use now. */
    public void loadPage(String url) {
        load(redirect(url));
    }

    public void reload(String url) {
        loadPage(url);
    }

    private static String redirect(String url) {
        // Without DomainRecovery the url is used as given.
        return url == null || HttpClientHelper.getDomainRecovery() == null ? url
                : HttpClientHelper.getDomainRecovery().redirectUrl(url);
    }

    public void setWebViewClient(WebViewClient client) {
        // Only a WebViewEventClient receives the URL handlers; any other client gets none.
        if (client instanceof WebViewEventClient) {
            eventClient = (WebViewEventClient) client;
            // Handlers set before the client are applied now.
            eventClient.setUrlFilters(urlHandlers);
        }
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setProgressStyle(int style) {
        progressStyle = style;
        // Style 0 does not show the bar at once; the next progress report does.
        if (style != PROGRESS_BAR) {
            progressBar.setVisibility(GONE);
        }
    }

    void onProgress(int progress) {
        progressBar.setProgress(progress);
        // The bar hides at 100, when the page has finished.
        progressBar.setVisibility(progressStyle == PROGRESS_BAR && progress < 100 ? VISIBLE : GONE);
    }

    /** Whether Back can step back in the page history; never from the entry page. */
    public boolean canGoBack(String url) {
        // The url must not be null.
        return !url.equals(initialUrl) && webView.canGoBack();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /** Steps back in the page history unless the page is the entry page; false when it did not. */
    public boolean goBack(String entryUrl) {
        String url = webView.getUrl();
        // Both the given entryUrl and initialUrl block the step back.
        if (url == null || url.equals(entryUrl) || !canGoBack(url)) {
            return false;
        }
        webView.goBack();
        return true;
    }

    /** Who handles .apk links and downloads the page starts. */
    public void setDownloader(DownloadTracker tracker) {
        downloadTracker = tracker;
        webView.setDownloadListener(tracker);
    }

    public void cancelLoading() {
        webView.stopLoading();
        progressBar.setVisibility(GONE);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void addJavascriptInterface(Object object, String name) {
        addJsInterface(object, name);
    }

    public void addJsBridge(Object object, String name) {
        addJsInterface(object, name);
    }

    public void addInterface(Object object, String name) {
        addJsInterface(object, name);
    }

    public void addHandler(Object object, String name) {
        addJsInterface(object, name);
    }

    public void evaluateJs(String js, ValueCallback<String> callback) {
        webView.evaluateJavascript(js, callback);
    }

    /**
     * A checker that matches the current page's url and handles it stops here; otherwise js runs
     * and its value goes to the callback with that url.
     */
    public void evaluateJs(String js, final ResponseCallback callback, ResponseChecker checker) {
        final String url = getUrl();
        // A null url skips the checker. When onMatched returns false, the script still runs.
        if (checker != null && url != null && checker.matches(url) && checker.onMatched(webView, url)) {
            return;
        }
        evaluateJs(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The url is read before the script runs, so a page that changed in the meantime
                // is reported under the old url.
                callback.onResponse(value, url);
            }
        });
    }

    public void evaluate(String js) {
        // The script's value is discarded.
        evaluateJs(js, null);
    }

    /** Calls a function of the page with string arguments: callJs("a.b", "x") runs a.b('x'). */
    public void callJs(String function, Object... args) {
        StringBuilder js = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            // Backslashes are escaped before quotes, so the added escapes are not doubled.
            // callJs("f", "it's", null) runs f('it\'s','null').
            js.append(i > 0 ? "," : "").append('\'')
                    .append(String.valueOf(args[i]).replace("\\", "\\\\").replace("'", "\\'")).append('\'');
        }
        evaluate(js.append(')').toString());
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    public void resumeWeb() {
        webView.onResume();
    }

    public void pauseWeb() {
        webView.onPause();
    }

    /** A chrome client that drives the progress bar; subclasses keep that by calling super. */
    public static class ChromeClient extends WebChromeClient {
        /**
         * This is the AlWebView whose bar it drives, not the platform WebView.
         */
        protected final AlWebView webView;

        public ChromeClient(AlWebView webView) {
            this.webView = webView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            webView.onProgress(newProgress);
        }
    }
}
