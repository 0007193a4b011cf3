/*
 * Drives account verification through UserCenterJsInterface.authenticate, the call the user-center
 * page makes, and checks the script the SDK evaluates back in that page. userCenter builds the
 * bridge around a fresh AlWebView kept in the static page field, which pageScript reads
 * afterwards, and callBridge calls the JavaScript interfaces that dialogs register, as their page
 * script would. Each test starts an AntiHost for a player whose real name the AntiApi server
 * either holds or lacks. It then follows the verification dialog, the phone page or the ID-card
 * activity through to the callback script.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.component.webview.AlWebView;
import result.Result;

/** Account verification, asked for by the user-center page through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {
    /** The user-center page's web view, with the bridge the SDK gives it. */
    static AlWebView page;

    /**
     * Replaces the static page on every call, so pageScript reads the web view of the most recent
     * bridge. The callback ignores its result, so the tests read the outcome only from the page's
     * script.
     */
    static UserCenterJsInterface userCenter(AntiHost host) {
        page = new AlWebView(host.game);
        return new UserCenterJsInterface(host.game, page, null, "", new ResultCallback5<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        });
    }

    /** The script the SDK last ran in the user-center page. */
    static String pageScript() {
        // The shadow gives null until a script has been evaluated, which is why the tests poll for
        // a non-null script.
        WebView web = page.findViewById(ResUtils.id("m4399_native_webview"));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Calls a method of a page's bridge, as the page's script would. */
    static void callBridge(Dialog dialog, String name, String method, Object... args) throws Exception {
        WebView web = dialog.findViewById(ResUtils.id("m4399_native_webview"));
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        // Takes the first public method that has this name and argument count; argument types are
        // not compared. setAccessible lets the call go through even when the bridge's own class is
        // not public.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        // A renamed or missing bridge method shows up as an assertion failure instead of the test
        // silently going on.
        throw new AssertionError("No " + name + "." + method);
    }

    @Test
    public void thePageAsksForVerificationAndBindingAPhonePassesIt() throws Exception {
        AntiHost host = new AntiHost("2301", null);
        // The argument names the page function that the SDK calls back, which is why every
        // expected script starts with opeApi.authenticated.
        userCenter(host).authenticate("opeApi.authenticated");
        host.runUntilShown("Verify your account");
        assertTrue(AntiHost.texts().containsAll(Arrays.asList("Register your real name, or bind a phone, to go on.",
                "Register real name", "Bind a phone instead", "Later")));

        AntiHost.click("Bind a phone instead");
        host.run(500);
        Dialog phone = ShadowDialog.getLatestDialog();
        WebView web = phone.findViewById(ResUtils.id("m4399_native_webview"));
        assertEquals("https://m.sdk-api.example/phone?uid=2301", shadowOf(web).getLastLoadedUrl());
        // Answers as the phone page's script would, with 2 and a message. The test then expects
        // that message passed on to the user-center page and the dialog closed.
        callBridge(phone, "bindPhoneCallback", "onResult", 2, "Phone bound");
        host.runUntil(() -> pageScript() != null);
        assertEquals("opeApi.authenticated('50','Phone bound')", pageScript());
        assertFalse(phone.isShowing());
        assertFalse(AntiHost.texts().contains("Verify your account"));
    }

    @Test
    public void registeringTheRealNameOnTheIdCardPagePassesIt() throws Exception {
        AntiHost host = new AntiHost("2304", null);
        userCenter(host).authenticate("opeApi.authenticated");
        host.runUntilShown("Verify your account");
        AntiHost.click("Register real name");
        host.runUntil(() -> Start.front(host.started) instanceof OperateActivity);
        Activity idCard = Start.front(host.started);
        host.run(500);
        WebView web = idCard.findViewById(ResUtils.id("m4399_native_webview"));

        // Puts the real name on the server before the page reports the update, as the page itself
        // would.
        host.anti.registerRealName("2304", AntiHost.adult(304));
        PersonPagesTest.callBridge(web, "AppBridge", "send", "{\"name\":\"sec:realname/updated\"}");
        PersonPagesTest.callBridge(web, "AppBridge", "send", "{\"name\":\"done\",\"params\":{\"ok\":\"1\"}}");
        // Robolectric does not tear down a finished activity by itself, so its pause, stop and
        // destroy are run by hand before waiting for the callback.
        AntiHost.destroy(idCard);
        // Waits for a script from authenticate in particular, not for any script that was
        // evaluated in the page before it.
        host.runUntil(() -> pageScript() != null && pageScript().startsWith("opeApi.authenticated"));
        assertEquals("opeApi.authenticated('50','Verification passed')", pageScript());
    }

    @Test
    public void aVerifiedPlayerPassesAtOnceAndOneUnderReviewIsToldToWait() throws Exception {
        AntiHost host = new AntiHost("2302", AntiHost.adult(302));
        userCenter(host).authenticate("opeApi.authenticated");
        host.runUntil(() -> pageScript() != null);
        assertEquals("opeApi.authenticated('50','Verification passed')", pageScript());

        // A second player: the same ID number, already registered under 2399, sends this
        // submission to manual review, as in RealNameTest.
        host = new AntiHost("2303", null);
        host.anti.registerRealName("2399", AntiHost.adult(303));
        RealNameTest.submit(host, "Li Lei", AntiHost.adult(303));
        host.runUntilShown("Your real name is under manual review");
        // A new bridge with its own page, so pageScript now reads this player's page and not the
        // first one.
        userCenter(host).authenticate("opeApi.authenticated");
        host.runUntilShown("Your real name is under review.");
        AntiHost.click("OK");
        host.runUntil(() -> pageScript() != null);
        assertEquals("opeApi.authenticated('54','Verification under review')", pageScript());
    }
}
