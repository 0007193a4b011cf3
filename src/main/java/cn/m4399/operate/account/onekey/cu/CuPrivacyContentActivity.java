/*
 * Shows a policy page in a WebView, titled and addressed from intent extras, with a
 * string-resource URL as fallback. onCreate inflates the layout named by the current
 * CuLoginProvider's policy config, then initWebView wires the title, back button, progress bar and
 * page loading. The same config supplies the close transition in finish, and onDestroy clears the
 * WebView's history, form data and cache and removes all cookies.
 */
package cn.m4399.operate.account.onekey.cu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.PrivacyPolicyConfig;
import cn.m4399.operate.ResUtils;

import login.LoginManager;

/**
 * Activity for displaying privacy policy for Unicom.
 */
public class CuPrivacyContentActivity extends FragmentActivity {
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        final TextView mTitle = findViewById(ResUtils.getId("ct_account_webview_title"));
        // The title is set only when the extra is present; otherwise the layout's text stays.
        if (getIntent() != null && getIntent().getStringExtra("UcPrivacyContentActivity.KEY_TITLE") != null) {
            mTitle.setText(getIntent().getStringExtra("UcPrivacyContentActivity.KEY_TITLE"));
        }

        bindClick(ResUtils.getId("ct_account_webview_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        final WebView mWebView = findViewById(ResUtils.getId("ct_account_webview"));
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                final ProgressBar progressBar = findViewById(ResUtils.getId("ct_account_progressbar_gradient"));
                // At 100 the bar shows full and hides 400 ms later; any lower value makes it
                // visible again.
                if (newProgress == 100) {
                    progressBar.setProgress(newProgress);
                    progressBar.postDelayed((new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }), 400);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The WebView stays invisible while a page loads and reappears once it finishes.
                mWebView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mWebView.setVisibility(View.VISIBLE);
            }
        });
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from Lollipop on; from then, insecure subresources
            // load on secure pages.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        String url;
        // Falls back to a URL string resource when the intent or its entry extra is missing.
        if (getIntent() == null || getIntent().getStringExtra("UcPrivacyContentActivity.KEY_ENTRY") == null) {
            url = getString(ResUtils.getStringId("m4399_login_privacy_protocol_unicom"));
        } else {
            url = getIntent().getStringExtra("UcPrivacyContentActivity.KEY_ENTRY");
        }
        mWebView.loadUrl(url);
    }

    private void bindClick(int id, View.OnClickListener listener) {
        // Requires the view to exist in the inflated layout.
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    private PrivacyPolicyConfig policyConfig() {
        // Relies on startLoginActivity having set the provider's config.
        return ((CuLoginProvider) LoginManager.getInstance().getCurrentProvider()).getConfig();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(policyConfig().getDialogRes(), policyConfig().getDialogStyleRes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(policyConfig().getPrivacyWebViewRes());
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes all cookies of the app's CookieManager, not only this page's.
        final WebView webView = findViewById(ResUtils.getId("ct_account_webview"));
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }
}
