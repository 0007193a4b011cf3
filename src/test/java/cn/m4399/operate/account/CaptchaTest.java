/*
 * Drives logins through the checks the server can put in front of them: an SMS check, a slider and
 * then a click check after wrong passwords, and a web check whose answer must carry the rid the
 * server issued. Each test builds an AccountHost and seeds server-side history with
 * signInElsewhere. It walks the screens by id or text and answers each check with what Captchas
 * recorded as shown or texted. The assertions read what the game was handed and the captcha
 * parameter of the recorded oauth-callback.html calls.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.cocos2dx.javascript.StartAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Dialog;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import server.Captchas;
import server.GameServer;

/** The checks that a login must pass first. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {
    @Test
    public void loginOnANewPhonePassesTheSmsCheck() throws Exception {
        AccountHost host = new AccountHost("game_key");
        // The account gets a session from another sign-in before this host starts, and the login
        // that follows reaches the SMS check.
        host.signInElsewhere("erin", "pw5");
        host.run(1000);
        host.tap("Agree");
        ActivityController<OperateActivity> page = host.page();
        host.signIn(page, "erin", "pw5");
        host.run(500);
        host.type("m4399_sms_verify_phone_number", "13800138000");
        // Tapping the code button, after the phone number is typed, opens the picture-code dialog;
        // the last entry of Captchas.SHOWN is the code it drew.
        host.tapId("m4399_sms_verify_code_btn");
        // The player reads the picture's code, then the code texted to the phone.
        host.type("m4399_ope_sms_verify_dialog_editor", Captchas.SHOWN.get(Captchas.SHOWN.size() - 1));
        host.tapId("m4399_ope_sms_verify_dialog_confirm_btn");
        // The resend countdown appears only once the picture code is accepted, and by then
        // Captchas.TEXTS holds the code texted to that number.
        assertTrue(host.screen().stream().anyMatch(text -> text.startsWith("dialog: Resend in ")));
        host.type("m4399_sms_verify_sms_code", Captchas.TEXTS.get("13800138000").get(0));
        host.tapId("m4399_ope_sms_verify_confirm_btn");
        host.run(1000);

        // handed() lists what the game received, in order; its first entry names the account that
        // logged in.
        assertTrue(host.handed().get(0).contains("name='erin'"));
        assertEquals("13800138000", DeviceManager.getInstance().getUser().phone);
        // The third oauth-callback.html call, at index 2, carries the SMS answer as a JSON string
        // with type 1; the whole string is compared, so key order matters.
        assertEquals("{\"phone\":\"13800138000\",\"sms_code\":\"" + Captchas.TEXTS.get("13800138000").get(0)
                        + "\",\"type\":\"1\",\"message\":\"Phone verified\"}",
                host.calls("oauth-callback.html").get(2).params.get("captcha"));
    }

    @Test
    public void failedPasswordsAskForASliderThenAfterThreeForAClickCheck() throws Exception {
        AccountHost host = new AccountHost("game_key");
        host.signInElsewhere("fay", "pw6");
        // One wrong password is enough for the next login to ask for the slider.
        host.signInElsewhere("fay", "wrong");
        host.login("fay", "pw6");
        host.run(1000);
        ViewGroup slider = (ViewGroup) host.dialog().findViewById(ResUtils.id("m4399_block_captcha_layout"));
        // The SeekBar is the layout's second child. The last shown value is the gap position and
        // is set as its progress. onStopTrackingTouch is then called by hand, because setProgress
        // does not end a drag, and the layout itself is the listener.
        SeekBar bar = (SeekBar) slider.getChildAt(1);
        // The player drags the piece into the gap and lets go.
        bar.setProgress(Integer.parseInt(last(Captchas.SHOWN)));
        ((SeekBar.OnSeekBarChangeListener) slider).onStopTrackingTouch(bar);
        host.run(1500);
        assertTrue(host.handed().get(0).contains("name='fay'"));
        // The slider's answer reaches the last callback with type 0 in its captcha JSON.
        assertEquals("0", new JSONObject(last(host.calls("oauth-callback.html")).params.get("captcha")).get("type"));

        for (int i = 0; i < 3; i++) {
            host.signInElsewhere("fay", "wrong");
        }
        // A new login flow is started from the game, and its page form is filled below; after the
        // three wrong passwords this login meets the click check.
        AccountFlows.loginWithAgreement(host.game, 10, host.callback);
        host.run(1000);
        host.loginOnPage("fay", "pw6");
        host.run(1000);
        ViewGroup click = (ViewGroup) host.dialog().findViewById(ResUtils.id("m4399_click_captcha_layout"));
        assertTrue(host.screen().toString().matches(".*dialog: Tap in order: [A-Z] [A-Z] [A-Z].*"));
        // Taps go to the second child of the layout's second child, the view that holds the marks.
        View marks = ((ViewGroup) click.getChildAt(1)).getChildAt(1);
        JSONArray points = new JSONArray(last(Captchas.SHOWN));
        for (int i = 0; i < points.length(); i++) {
            // Points come in a 544 by 306 frame and are scaled to the view's real size: for
            // example, x 272 on a 1088-wide view becomes 544.
            float x = points.getJSONArray(i).getInt(0) * marks.getWidth() / 544f;
            float y = points.getJSONArray(i).getInt(1) * marks.getHeight() / 306f;
            // One ACTION_UP per point, in the order the points are listed, is what the view reads
            // as a tap.
            marks.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
        host.run(1500);
        // Result code 16, and exactly one click-check.html call, so the three taps went out in a
        // single request.
        assertEquals(16, host.results.get(0).code());
        assertEquals(1, host.calls("click-check.html").size());
    }

    @Test
    public void webCheckLetsTheLoginOnWithTheIssuedRidAndRefusesAForgedOne() throws Exception {
        // The server is told before the host starts to ask gina's login for the web check.
        GameServer.askWebCheck("gina");
        AccountHost host = new AccountHost("game_key");
        host.run(1000);
        host.tap("Agree");
        host.signIn(host.page(), "gina", "pw7");
        Dialog check = host.dialog();
        // A forged rid is handed over first, and the server refuses it.
        passWebCheck(host, "forged");
        // Refused: the login asks for the check again.
        assertTrue(host.handed().isEmpty() && host.dialog() != check && !check.isShowing());
        // With null, passWebCheck hands back the rid the page was loaded with.
        passWebCheck(host, null);

        assertTrue(host.handed().get(0).contains("name='gina'"));
        JSONObject sent = new JSONObject(last(host.calls("oauth-callback.html")).params.get("captcha"));
        // The accepted answer goes out with type 2, pass true and ab_id A, while the earlier,
        // refused call at index 1 still shows the forged rid.
        assertEquals("2 true A", sent.get("type") + " " + sent.get("pass") + " " + sent.get("ab_id"));
        assertEquals("forged", new JSONObject(host.calls("oauth-callback.html").get(1).params.get("captcha")).get("rid"));
    }

    /** The web check's page on top is passed: its script hands the SDK that rid, or the one it was issued. */
    private static void passWebCheck(AccountHost host, String rid) throws Exception {
        WebView web = host.dialog().findViewById(ResUtils.id("m4399_native_webview"));
        // The issued rid is read from the rid query parameter of the URL last loaded into the web
        // view.
        String issued = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("rid");
        // onSuccess on the SmJsInterface bridge is invoked as the page's script would, with a JSON
        // holding pass and rid.
        AccountHost.call(shadowOf(web).getJavascriptInterface("SmJsInterface"), "onSuccess",
                new JSONObject().put("pass", true).put("rid", rid == null ? issued : rid).toString());
        host.run(1500);
    }

    static <T> T last(java.util.List<T> list) {
        // An empty list throws IndexOutOfBoundsException here, since get(-1) is out of range.
        return list.get(list.size() - 1);
    }
}
