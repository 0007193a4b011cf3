package cn.m4399.operate.extension.person;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * Lets a page call its host: adds the web dialog or web fragment that shows the page to the page's
 * script under the given name.
 */
final class JsBridge {
    /**
     * Throws when the dialog has no view with id m4399_webview_parent, or when that view is not an
     * AlWebView.
     */
    static void attach(Dialog host, String name) {
        attach(host.findViewById(ResUtils.id("m4399_webview_parent")), host, name);
    }

    static void attach(Fragment host, String name) {
        // Only after the fragment's view exists: getView() is null before that.
        attach(host.getView().findViewById(ResUtils.id("m4399_webview_parent")), host, name);
    }

    /**
     * The view must be an AlWebView; any other view fails the cast.
     */
    private static void attach(View page, Object host, String name) {
        ((AlWebView) page).addJsInterface(host, name);
    }
}
