/*
 * Opens the ID-card page through the user-center bridge's bindIdCardClick and plays the page's
 * side of it. The test checks the URL the page loads, sends the AppBridge messages the page would
 * send, and waits for the refresh script the SDK runs in the user-center page once the page is
 * gone. Unlike the dialog version in AuthenticateTest, this callBridge takes the web view directly
 * and returns whatever the bridge method returns. AuthenticateTest reuses it for the same activity
 * page.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.OperateActivity;

/** The account pages that the user-center page opens: binding an ID card, binding a phone, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PersonPagesTest {
    /** Calls a method of a page's bridge, as the page's script would. */
    static Object callBridge(WebView web, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        // Matches on name and argument count only, and the first match wins.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("No " + name + "." + method);
    }

    @Test
    public void theIdCardPageReportsTheRealNameItTookAndTheSettingsRefresh() throws Exception {
        AntiHost host = new AntiHost("2401", null);
        AuthenticateTest.userCenter(host).bindIdCardClick("https://m.sdk-api.example/realname?uid=2401", "Real name");
        // Polls until the newest followed activity is the SDK's OperateActivity that hosts the
        // page.
        host.runUntil(() -> Start.front(host.started) instanceof OperateActivity);
        Activity page = Start.front(host.started);
        host.run(500);
        WebView web = page.findViewById(ResUtils.id("m4399_native_webview"));
        assertEquals("https://m.sdk-api.example/realname?uid=2401", shadowOf(web).getLastLoadedUrl());

        // The page registers the real name with the server, then tells the SDK and closes.
        host.anti.registerRealName("2401", AntiHost.adult(401));
        callBridge(web, "AppBridge", "send", "{\"name\":\"sec:realname/updated\"}");
        // The done message with ok set to 1 is what finishes the activity, as the next assertion
        // checks.
        callBridge(web, "AppBridge", "send", "{\"name\":\"done\",\"params\":{\"ok\":\"1\"}}");
        assertTrue(page.isFinishing());
        // The finished activity is torn down by hand so that its lifecycle callbacks run before
        // the wait for the refresh.
        AntiHost.destroy(page);
        host.runUntil(() -> "opeApi.personalSettingLayoutRefresh()".equals(AuthenticateTest.pageScript()));
        // isAdult reflects the adult ID number registered on the server above.
        assertTrue(AdultVerifier.isAdult());
        assertEquals("opeApi.personalSettingLayoutRefresh()", AuthenticateTest.pageScript());
    }
}
