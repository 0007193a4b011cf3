/*
 * Drives the SDK's login through an AccountHost built for one game key, which sets the path the
 * login takes. The first test follows a new player through the agreement dialog, the web login
 * page and the phone bind to the greeting. The game-box tests follow the relay page's request to
 * the game box for an account, and the cases where no account comes back or the box's login page
 * cannot be opened. The last test collects the result codes of logins that end without an account.
 * Each step runs the host's clock before checking, because pages, requests and callbacks arrive
 * asynchronously.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;

import org.cocos2dx.javascript.StartAccess;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import result.Result;

/** The login that the SDK's start asks for, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void firstLoginAgreesLogsInOnTheWebPageBindsAPhoneAndGreets() throws Exception {
        AccountHost host = new AccountHost("game_key");
        // One second of running lets the start show the agreement dialog, whose texts the screen
        // lists in order.
        host.run(1000);
        assertEquals(Arrays.asList("dialog: User agreement", "dialog: Please read the user agreement of game_key.",
                "dialog: I have read and agree to the user agreement.", "dialog: Disagree", "dialog: Agree"),
                host.screen());
        host.tap("Agree");
        // Agreeing is reported to protocol-agree.html with protocol set to 1.
        assertEquals("1", host.calls("protocol-agree.html").get(0).params.get("protocol"));

        ActivityController<OperateActivity> login = host.page();
        assertTrue(StartAccess.screen(login.get()).contains("window: Log in"));
        assertEquals("https://m.sdk-api.example/openapi/oauth-page.html?client_id=game_key&usernames=",
                shadowOf(AccountHost.web(login.get())).getLastLoadedUrl());
        // Signing in finishes the login page; settle lets it close before the bind page is looked
        // up.
        host.signIn(login, "alice", "pw1");
        assertTrue(login.get().isFinishing());
        host.settle(login);

        ActivityController<OperateActivity> bind = host.page();
        assertTrue(StartAccess.screen(bind.get()).contains("window: Bind your phone"));
        // Nothing is handed to the game until the phone bind reports back.
        assertTrue(host.handed().isEmpty());
        // The bind page's script answers through its bindPhoneCallback bridge object, here with 2
        // and "bound".
        AccountHost.call(AccountHost.bridge(bind.get(), "bindPhoneCallback"), "onResult", 2, "bound");
        host.settle(bind);

        // The uid is read back from the device manager because the expected callback text embeds
        // it.
        String uid = DeviceManager.getInstance().getUser().uid;
        assertEquals(Arrays.asList("operate sdk logged in: InitCallback{uid='" + uid
                + "', name='alice', nick='alice', idChecked=false, idCardState=-1}"), host.handed());
        // After the callback, a popup greets the player by name.
        PopupWindow greeting = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(greeting.isShowing());
        assertTrue(StartAccess.screenOf(greeting.getContentView()).contains("Welcome, alice!"));
    }

    @Test
    public void gameBoxLogsInWithTheAccountItHolds() throws Exception {
        AccountHost host = new AccountHost("box_game");
        // The game box holds an account that it signed in with itself.
        JSONObject box = host.signInElsewhere("gina", "pw7").getJSONObject("result");
        host.run(1000);
        host.tap("Agree");
        ActivityController<OperateActivity> relay = host.page();
        // With this game key, the page after Agree relays to the game box's OAUTH action in that
        // package.
        Intent asked = shadowOf(relay.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.OAUTH", asked.getAction());
        assertEquals("com.m4399.gamecenter", asked.getPackage());
        shadowOf(relay.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("uid", box.getString("uid"))
                .putExtra("refresh_token", box.getString("refresh_token")).putExtra("udid", "box-udid")
                .putExtra("account_type", "4399"));
        // The extra time covers the refresh_token exchange at oauth-getinfobyrefresh.html before
        // the relay page finishes.
        host.run(1500);
        assertTrue(relay.get().isFinishing());
        assertEquals(box.getString("refresh_token"), host.calls("oauth-getinfobyrefresh.html").get(0).params.get("refresh_token"));
        assertTrue(host.handed().get(0), host.handed().get(0).contains("name='gina'"));
    }

    @Test
    public void gameBoxThatAnswersWithoutAnAccountEndsTheLogin() throws Exception {
        AccountHost host = new AccountHost("box_game");
        host.run(1000);
        host.tap("Agree");
        ActivityController<OperateActivity> relay = host.page();
        Intent asked = shadowOf(relay.get()).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data carries no account, so the relay page closes and a failure
        // reaches the game.
        shadowOf(relay.get()).receiveResult(asked, Activity.RESULT_OK, null);
        host.run(500);
        assertTrue(relay.get().isFinishing());
        assertTrue(host.handed().get(0), host.handed().get(0).startsWith("operate sdk failed"));
    }

    @Test
    public void gameBoxThatCannotOpenItsLoginEndsTheLogin() throws Exception {
        AccountHost host = new AccountHost("box_game");
        // The installed box has no login page to open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.run(1000);
        host.tap("Agree");
        ActivityController<OperateActivity> relay = host.page();
        host.run(500);
        assertTrue(relay.get().isFinishing());
        assertTrue(host.handed().get(0), host.handed().get(0).startsWith("operate sdk failed"));
    }

    @Test
    public void loginPageHandsTheLoginToTheGameBoxItFinds() throws Exception {
        AccountHost host = new AccountHost("game_key");
        JSONObject box = host.signInElsewhere("nina", "pw14").getJSONObject("result");
        host.run(1000);
        host.tap("Agree");
        ActivityController<OperateActivity> login = host.page();
        // The page's script asks for the game box, then has it log the player in.
        Object page = AccountHost.bridge(login.get(), "javaWechatLoginSupport");
        assertEquals(true, AccountHost.call(page, "isGameBoxInstalled"));
        AccountHost.call(page, "doOauthLogin");
        Intent asked = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        // Unlike the relay case, no udid extra is sent, and the login still succeeds.
        shadowOf(login.get()).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("uid", box.getString("uid"))
                .putExtra("refresh_token", box.getString("refresh_token")).putExtra("account_type", "4399"));
        host.run(1500);
        assertTrue(login.get().isFinishing());
        assertTrue(host.handed().get(0), host.handed().get(0).contains("name='nina'"));
    }

    @Test
    public void loginsThatEndWithoutAnAccountGiveTheGameTheirCodes() throws Exception {
        AccountHost host = new AccountHost("game_key");
        host.run(1000);
        // Each login below is ended a different way: disagreeing, the login page unreachable,
        // backing out, and a wrong password.
        host.tap("Disagree");
        AccountFlows.login(host.game, 10, host.callback);
        host.run(1000);
        host.tap("Disagree");
        // Both addresses of the login page are down.
        host.server.setDown("m.sdk-api.example", true);
        host.server.setDown("lct-m.sdk-api.example", true);
        AccountFlows.login(host.game, 10, host.callback);
        host.run(1000);
        host.tap("Agree");
        host.run(1000);
        host.server.setDown("m.sdk-api.example", false);
        host.server.setDown("lct-m.sdk-api.example", false);
        // Back on the login page.
        AccountFlows.login(host.game, 10, host.callback);
        host.run(1000);
        ActivityController<OperateActivity> page = host.page();
        page.get().onBackPressed();
        host.settle(page);
        // A wrong password.
        host.signInElsewhere("hank", "pw8");
        AccountFlows.login(host.game, 10, host.callback);
        host.run(1000);
        page = host.page();
        host.signIn(page, "hank", "bad");
        host.settle(page);

        // The codes are compared in order, so reordering the scenarios above changes the expected
        // list.
        List<Integer> codes = new ArrayList<>();
        for (Result<UserModel> result : host.results) {
            codes.add(result.code());
        }
        assertEquals(Arrays.asList(24, 23, 18, 25), codes);
        // None of these logins leave a player signed in on the device.
        assertFalse(DeviceManager.getInstance().isLoggedIn());
    }
}
