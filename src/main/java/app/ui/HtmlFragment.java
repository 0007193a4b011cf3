/*
 * Hosts an AlWebView that loads an entry URL, with an optional navigation bar and an error view
 * inflated on demand. It can run inline or as a dialog. The nested Builder packs the entry URL,
 * navigation mode, progress style and title into the arguments, which onCreate reads. initView
 * builds the navigation bar and web clients, and onViewCreated starts loading, so it relies on
 * webView already being set. After each page finishes, the return button either steps back in web
 * history or closes the fragment. Errors reported through onPair swap the web view for an error
 * view that can reload the page or open system settings.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import result.Result;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.PairListener;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.WebViewUrlHandler;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.WebViewEventClient;

public class HtmlFragment extends BaseFragment implements PairListener {
    /**
     * Argument bundle keys written by Builder and read in initArguments and createNavigationBar.
     * Readers must use these constants, because the literal text is what must match.
     */
    protected final static String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";

    protected final static String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";
    protected final static String KEY_PROGRESS_STYLE = "HtmlFragment.kEY_PROGRESS_STYLE";

    /**
     * Falls back to 0 when the key is absent. It is passed unchanged to
     * AlWebView.setProgressStyle.
     */
    protected int progressStyle;
    /**
     * Falls back to an empty string. It is used both for the first load and for reloads from the
     * error view.
     */
    protected String entryUrl;
    protected AlWebView webView;
    protected View errorView;
    protected NavigationBar navigationBar;
    /**
     * Set as the chrome client and also given every activity result, so it is null until initView
     * has run.
     */
    protected FileChooseWebChromeClient fileChooser;

    public static Builder newBuilder() {
        return new Builder();
    }

    private NavigationBar createNavigationBar() {
        // 0: outside navigation with title, 1: inside navigation, otherwise no navigation bar.
        final int navigation = (null != getArguments())
                ? getArguments().getInt(KEY_NAVIGATION, 0)
                : 2;
        boolean useNormalNav = navigation == 0
                || navigation == 1;

        // Only one of the two stubs is inflated. The inflated layout must contain
        // m4399_navigation_bar, which the NavigationBar constructor looks up under rootView.
        if (useNormalNav) {
            int layoutR;

            if (navigation == 1) {
                layoutR = ResUtils.id("m4399_webview_stub_inside_nav");
            } else {
                layoutR = ResUtils.id("m4399_webview_stub_outside_nav");
            }

            ((ViewStub) findView(layoutR)).inflate();

            final NavigationBar navigationBar = new NavigationBar(rootView);
            String targetTitle = getTitle();
            // Only the outside mode shows a title, and only when one was supplied.
            if (navigation == 0 &&
                    !TextUtils.isEmpty(targetTitle)) { navigationBar.setTitle(targetTitle); }
            return navigationBar;
        } else {
            // The empty bar ignores return, close and title calls, so page-finish handling works
            // the same without a visible bar.
            return new NavigationBar.EmptyNavigationBar(getContext());
        }
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.layout("m4399_ope_support_fragment_html");
    }

    @Override
    protected boolean initArguments() {
        // Arguments are read only when DeviceManager has an activity. Otherwise the defaults stay
        // in place and false is returned.
        if (DeviceManager.getInstance().hasActivity()) {
            final Bundle args = getArguments();
            if (null != args) {
                progressStyle = args.getInt(KEY_PROGRESS_STYLE, 0);
                entryUrl = args.getString(KEY_ENTRY_URL, "");
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void initView() {
        navigationBar = createNavigationBar();
        webView = (AlWebView) findView(ResUtils.id("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
        // On each page finish, if the web view can go back from this URL, return steps back in
        // history and a close button appears to leave. Otherwise return closes the fragment. A
        // close button shown earlier is not hidden again.
        webView.setWebViewClient(new WebViewEventClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (HtmlFragment.this.webView.canGoBack(url)) {
                    HtmlFragment.this.navigationBar.setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HtmlFragment.this.webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeFragment();
                        }
                    });
                } else {
                    bindReturnClick();
                }
                super.onPageFinished(view, url);
            }
        });
        // The same chooser instance must handle the activity results, so it is kept in a field.
        fileChooser = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(fileChooser);
    }

    private void bindReturnClick() {
        // Only the return button is rebound. The close button keeps any listener and visibility it
        // already has.
        navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    @Override
    public void onPair(final String key, final String val) {
        // A ViewStub can be inflated only once, so the inflated view is cached. onDestroyView
        // clears it so a recreated view inflates its own stub. The key and value passed in are not
        // used.
        if (errorView == null) {
            errorView = ((ViewStub) findView(ResUtils.id("m4399_webview_stub_error_view"))).inflate();
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        bindReturnClick();

        // container for reloading.
        errorView.findViewById(ResUtils.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        // Retrying reloads the original entry URL, not the page that failed.
                        webView.reload(entryUrl);
                    }
                });
        // title for network settings.
        errorView.findViewById(ResUtils.id("m4399_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    protected void onLoadResult(String url, String response) {
        onPair(url, response);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // All results are forwarded to the file chooser whatever their request code.
        fileChooser.onActivityResult(requestCode, resultCode, data);
    }

    protected void closeFragment() {
        // A dialog-hosted fragment is dismissed. An inline one pops back to the previous fragment.
        if (null != getDialog()) {
            dismiss();
        } else {
            // Go back to previous Fragment.
            goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read here, before any view exists, so initView and onViewCreated see
        // entryUrl and progressStyle. The boolean result is not checked.
        initArguments();
        setStyle(STYLE_NORMAL, AppContext.dialogTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Back presses and outside touches do not close the dialog; only the bar's buttons do.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (null != window) {
            window.setWindowAnimations(AppContext.config().windowAnimations);
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            // The native WebView inside the AlWebView is destroyed explicitly, found by id, and
            // skipped if it is absent.
            WebView nativeView = (WebView) webView.findViewById(ResUtils.id("m4399_native_webview"));
            if (nativeView != null) {
                nativeView.destroy();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        webView.init(entryUrl, this, createProviders());
    }

    /**
     * Replaces the client set in initView, so the page-finish navigation logic is repeated here.
     * It also reports SUCCESS on every page start, which can mean more than once per fragment. It
     * does nothing before initView or when callback is null.
     */
    protected void applyLoadCallback(final ResultCallback5<Void> callback) {
        if (null == webView || null == callback) return;

        webView.setWebViewClient(new WebViewEventClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (HtmlFragment.this.webView.canGoBack(url)) {
                    HtmlFragment.this.navigationBar.setReturnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HtmlFragment.this.webView.goBack();
                        }
                    }).setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeFragment();
                        }
                    });
                } else {
                    bindReturnClick();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                callback.onResult(Result.SUCCESS);
            }
        });
    }

    /**
     * By default no URL handlers are supplied. Subclasses override this to pass their own handlers
     * to webView.init.
     */
    protected WebViewUrlHandler[] createProviders() {
        return new WebViewUrlHandler[0];
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        errorView = null;
    }

    /**
     * Collects the fragment arguments and the fragment class, which defaults to HtmlFragment, and
     * hands them to a FragmentLauncher on start.
     */
    public static class Builder {
        protected final Bundle args = new Bundle();
        protected Class<? extends HtmlFragment> cls = HtmlFragment.class;

        protected Builder() {
        }

        public Builder setNavigation(int navigation) {
            args.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        public Builder setFragmentClass(Class<? extends HtmlFragment> cls) {
            this.cls = cls;
            return this;
        }

        public Builder setTitleRes(Integer strId) {
            // The int and String title setters write the same key, so the last call wins.
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", strId);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        public Builder setTitle(int strId) {
            return setTitleRes(strId);
        }

        public void startWithStyle(Activity from, int style,
                                   Class<? extends FragmentLauncher> cls) {
            // The launcher gets the fragment class, theme and the arguments bundle itself. The
            // Builder should not be changed after start.
            FragmentLauncher.of(from, cls)
                    .fragment(this.cls)
                    .theme(style)
                    .arguments(args)
                    .start();
        }

        public void start(Activity from, Class<? extends FragmentLauncher> cls) {
            // The default theme is Android's full-screen black theme without a title bar.
            startWithStyle(from, android.R.style.Theme_Black_NoTitleBar_Fullscreen, cls);
        }

        public Builder setEntryUrl(String entryUrl) {
            args.putString(KEY_ENTRY_URL, entryUrl);
            return this;
        }

        /**
         * newBuilder and create are static factories equal to HtmlFragment.newBuilder(). The
         * methods from fragment through mode below only forward to the setters above.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder fragment(Class<? extends HtmlFragment> cls) {
            return setFragmentClass(cls);
        }

        public Builder setFragment(Class<? extends HtmlFragment> cls) {
            return setFragmentClass(cls);
        }

        public Builder title(String title) {
            return setTitle(title);
        }

        public Builder titleRes(int strId) {
            return setTitleRes(strId);
        }

        public Builder url(String entryUrl) {
            return setEntryUrl(entryUrl);
        }

        public Builder entryUrl(String entryUrl) {
            return setEntryUrl(entryUrl);
        }

        public Builder setUrl(String entryUrl) {
            return setEntryUrl(entryUrl);
        }

        public Builder mode(int navigation) {
            return setNavigation(navigation);
        }

        /**
         * This is the only setter for the progress style key. Without it, initArguments falls back
         * to 0.
         */
        public Builder progressStyle(int style) {
            args.putInt(KEY_PROGRESS_STYLE, style);
            return this;
        }

        public void start(Activity from, int style, Class<? extends FragmentLauncher> cls) {
            startWithStyle(from, style, cls);
        }

        public void startWithTheme(Activity from, int style, Class<? extends FragmentLauncher> cls) {
            startWithStyle(from, style, cls);
        }
    }
}
