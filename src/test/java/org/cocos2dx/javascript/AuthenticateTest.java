package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.component.webview.AlWebView;
import result.Result;

/** Account verification, asked for by the user-center page through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {
    static Object bridge(WebView web, String name) {
        return shadowOf(web).getJavascriptInterface(name);
    }

    static void call(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new AssertionError("no " + method);
    }

    @Test
    public void thePageAsksForVerificationAndAPhoneBindingPassesIt() throws Exception {
        AntiHost host = new AntiHost("1003");
        AlWebView page = new AlWebView(host.activity);
        new UserCenterJsInterface(host.activity, page, null, "", new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        }).authenticate("opeApi.authenticated");
        Start.run(1000);
        System.out.println("TEXTS " + AntiHost.texts());
        AntiHost.click("Bind a phone instead");
        Start.run(500);
        Dialog phone = ShadowDialog.getLatestDialog();
        WebView web = phone.findViewById(ResUtils.id("m4399_native_webview"));
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
        call(bridge(web, "bindPhoneCallback"), "onResult", 2, "Phone bound");
        Start.run(1500);
        WebView pageWeb = page.findViewById(ResUtils.id("m4399_native_webview"));
        System.out.println("JS " + shadowOf(pageWeb).getLastEvaluatedJavascript());
        System.out.println("TEXTS " + AntiHost.texts());
    }
}
