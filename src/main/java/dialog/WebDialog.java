/*
 * Dialog that shows a URL in a WebView under a navigation bar and builds its views only on the
 * first show(). setupWindow sets window flags and bar colours from UiOptions, then sets the
 * content to a vertical container holding the navigation bar. initWebView then adds the WebView
 * below the bar and loads the URL. The bar's back or close action stops loading and steps back
 * through WebView history, dismissing only when no history is left.
 */
package dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.NavigationBarFactory;
import cn.m4399.operate.OptionsProvider;
import cn.m4399.operate.ResIdResolver;
import cn.m4399.operate.ServiceTerms;
import cn.m4399.operate.UiOptions;

public class WebDialog extends Dialog {
    private String title;
    private String url;
    private LinearLayout container;
    private WebView webView;

    /**
     * Only stores the arguments; no views exist until show().
     */
    public WebDialog(Context context, int style, String title, String url) {
        super(context, style);
        try {
            this.title = title;
            this.url = url;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ViewGroup createContentView() {
        try {
            container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams container_params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(container_params);

            UiOptions optionFactory = OptionsProvider.get(getContext()).getOptions();
            
            int layoutId = optionFactory.getNavigationLayoutId();
            // An empty or null title falls back to the terms keyword at the options' terms index.
            String navigationTitle = TextUtils.isEmpty(title)? ServiceTerms.termKeywords[optionFactory.getTermsIndex()]:title;
            // -1 means no custom navigation layout, so the factory builds a default bar and
            // receives the back listener itself.
            if (layoutId != -1){
                LayoutInflater inflater = getLayoutInflater();
                View navigation = inflater.inflate(layoutId,container,false);
                
                View root = NavigationBarFactory.create(getContext(),navigation,1118481,0,navigationTitle,null);
                String closeIdName=optionFactory.getCloseViewIdName();
                // The close view is found by a resource name from the options; if the name is
                // empty or no view has that id, the custom bar gets no close handler.
                if (!TextUtils.isEmpty(closeIdName)) {
                    int closeId = ResIdResolver.getId(getContext(),closeIdName);
                    View closeView = root.findViewById(closeId);
                    if (closeView != null) {
                        closeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webView.stopLoading();
                                goBackOrDismiss();
                            }
                        });
                    }
                }
                container.addView(root);
            }else{
                RelativeLayout navigation = NavigationBarFactory.create(getContext(),null,1118481,2236962,navigationTitle,new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.stopLoading();
                        goBackOrDismiss();
                    }
                });
                container.addView(navigation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions are printed, and the container is returned as far as it was built.
        return container;
    }


    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        UiOptions optionFactory = OptionsProvider.get(getContext()).getOptions();
        webView = new WebView(getContext());
        WebSettings settings = webView.getSettings();
        // File access, content access and password saving are turned off, while JavaScript is
        // turned on for the loaded page.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSavePassword(false);
        settings.setDomStorageEnabled(optionFactory.isDomStorageEnabled());
        settings.setJavaScriptEnabled(true);
        LinearLayout.LayoutParams webView_params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        container.addView(webView, webView_params);

        // Below API 17 these three interfaces, which older platforms add to WebViews, are removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        // A plain WebViewClient makes links open inside this WebView instead of an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    protected void setupWindow() {
        // Must come before the setContentView call at the end, since window features cannot be
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        UiOptions optionFactory = OptionsProvider.get(getContext()).getOptions();
        
        // Bar colours are applied only from Lollipop on, and only when the options give a colour
        // that is not transparent.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP&&optionFactory.getBarColor()!=Color.TRANSPARENT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(optionFactory.getBarColor());
            getWindow().setNavigationBarColor(optionFactory.getBarColor());
        }
        // setSystemUiVisibility replaces the whole flag set, so either the light-status-bar flag
        // or the visible flag is the only one left.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
            if (optionFactory.isLightStatusBar()) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        setContentView(createContentView());
    }


    public void goBackOrDismiss() {
        // Relies on show() having created the WebView; going back in history is preferred over
        // closing.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The check covers dismiss() being called before the first show() has created the WebView.
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void show() {
        // Null fields mark the first show. setupWindow must run before initWebView because the
        // WebView is added to the container that setupWindow creates; later shows reuse both.
        if (container == null) {
            setupWindow();
        }

        if (webView == null) {
            initWebView();
        }
        super.show();
    }
}
