/*
 * Full-screen, cancelable web dialog built on BaseWebDialog with a fixed support layout;
 * ImmersiveHelper is applied once the base view setup has run.
 */
package app.operate.ui;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.ui.BaseDialog;
import ui.BaseWebDialog;
import cn.m4399.operate.ImmersiveHelper;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.WebViewUrlHandler;

public class WebSupportDialog extends BaseWebDialog {
    public WebSupportDialog(Activity activity, String customerUrl, BaseDialog.DialogBuilder builder) {
        // Theme id 0 is passed on to the four-argument constructor.
        this(activity, customerUrl, 0, builder);
    }

    public WebSupportDialog(
            Activity activity, String customerUrl, int themeId,
            BaseDialog.DialogBuilder builder) {
        // Fixed style and matched parent size
        super(activity, customerUrl, themeId,
                builder
                        .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .layout(ResUtils.layoutId("m4399_ope_support_fragment_html"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true));
        // Ties the dialog to the activity it was created with.
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        super.initView();
        // Applied after super.initView so the immersive settings act on the finished dialog views.
        ImmersiveHelper.applyToDialog(this);
    }

    @Override
    protected WebViewUrlHandler[] urlHandlers() {
        return new WebViewUrlHandler[]{
                new WebViewUrlHandler() {
                    @Override
                    public boolean shouldOverrideUrl(WebView view, String url) {
                        return false;
                    }

                    @Override
                    public boolean shouldOverride(String url) {
                        return url.startsWith("");
                    }
                }
        };
    }
}
