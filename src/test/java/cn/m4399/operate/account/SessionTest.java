/*
 * Covers what happens around a session: declining the agreement and then logging in from the
 * intercept dialog, switching accounts on the switch page, logging out, and a saved user meeting a
 * changed agreement. Each test builds an AccountHost. Where needed, an EarlierRun first seeds
 * preferences and returns a saved UserModel. The tests then read the screen texts, what the game
 * was handed, and the server calls the host recorded.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.StartAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.SharedPrefs;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import org.json.JSONObject;

/** The intercept dialog, switching account and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Test
    public void declinedLoginAsksToLogInAndTheDialogLogsIn() throws Exception {
        AccountHost host = new AccountHost("game_key");
        host.run(1000);
        host.tap("Disagree");
        host.run(500);
        // Declining sends the game a failed init callback with an empty uid before the intercept
        // dialog is shown.
        assertTrue(host.handed().get(0).startsWith("operate sdk failed: InitCallback{uid=''"));
        assertEquals(Arrays.asList("dialog: Log in to play", "dialog: Log in to keep your progress in game_key.",
                "dialog: Log in"), host.screen());
        host.tap("Log in");
        host.tap("Agree");
        host.loginOnPage("carol", "pw3");
        assertEquals("carol", DeviceManager.getInstance().getUser().name);
        assertFalse(host.screen().contains("dialog: Log in"));
    }

    @Test
    public void switchAccountLogsTheOtherAccountInOnTheSwitchPage() throws Exception {
        AccountHost host = new AccountHost("game_key");
        host.login("bob0", "pw2");
        // Starting the login flow while bob0 is logged in opens the switch page instead.
        AccountFlows.loginWithAgreement(host.game, 10, host.callback);
        host.run(1000);
        ActivityController<OperateActivity> page = host.page();
        assertTrue(StartAccess.screen(page.get()).contains("window: Switch account"));
        // The second oauth.html call, the one the switch page makes, sends no session state.
        assertFalse(host.calls("oauth.html").get(1).params.containsKey("state"));
        host.signIn(page, "bob", "pw2");
        host.settle(page);
        host.bindIfAsked();
        // The switch result, code 16, carries the new account, which also becomes the device's
        // current user.
        assertEquals(16, host.results.get(0).code());
        assertEquals("bob", host.results.get(0).data().name);
        assertEquals("bob", DeviceManager.getInstance().getUser().name);
    }

    @Test
    public void logoutEndsTheSessionOnTheServerAndAsksToLogInAgain() throws Exception {
        AccountHost host = new AccountHost("game_key");
        host.login("dave", "pw4");
        String state = DeviceManager.getInstance().getUser().state;
        // Clearing the agreement logs the player out; the run gives the oauth-out.html call time
        // to go out with the old state.
        AccountFlows.setAgreed(false);
        host.run(1000);
        assertEquals(state, host.calls("oauth-out.html").get(0).params.get("state"));
        assertFalse(DeviceManager.getInstance().isLoggedIn());
        // The second handed entry reports the finish as false, after the first login's entry.
        assertEquals("operate sdk finished: false", host.handed().get(1));
        assertTrue(host.screen().contains("dialog: Log in to play"));
    }

    @Test
    public void savedUserWhoDeclinesTheChangedAgreementIsAskedAgainAtTheNextStart() throws Exception {
        // lily's earlier run signs in on the server and returns a UserModel holding only that
        // session's uid and state.
        AccountHost.EarlierRun lily = earlier -> {
            JSONObject session = earlier.signInElsewhere("lily", "pw12").getJSONObject("result");
            UserModel saved = new UserModel();
            saved.uid = session.getString("uid");
            saved.state = session.getString("state");
            return saved;
        };
        // The first host also stores agreement version 0 before reusing lily's run, so the changed
        // agreement is shown and declined.
        AccountHost host = new AccountHost("game_key", earlier -> {
            SharedPrefs.saveString("key_auth_agreement_protocol", "0");
            return lily.saved(earlier);
        });
        host.run(1000);
        host.tap("Disagree");
        host.run(500);
        assertFalse(DeviceManager.getInstance().isLoggedIn());

        // The next host reuses lily's run without writing the agreement version, yet it still
        // meets the changed-agreement dialog and nothing is handed.
        AccountHost next = new AccountHost("game_key", lily);
        next.run(1000);
        assertTrue(next.screen().toString(), next.screen().contains("dialog: The user agreement has changed"));
        assertTrue(next.handed().isEmpty());
    }

    @Test
    public void savedUserAgreesToTheChangedAgreementAndIsLoggedIn() throws Exception {
        AccountHost host = new AccountHost("game_key", earlier -> {
            // The earlier run logged the player in, and the player agreed to an older agreement.
            JSONObject session = earlier.signInElsewhere("lily", "pw12").getJSONObject("result");
            SharedPrefs.saveString("key_auth_agreement_protocol", "0");
            UserModel saved = new UserModel();
            saved.uid = session.getString("uid");
            saved.state = session.getString("state");
            return saved;
        });
        host.run(1000);
        // The notice request sends the stored version 0, and agreeing later sends 1, the version
        // the dialog names.
        assertEquals("0", host.calls("protocol-notice.html").get(0).params.get("protocol"));
        assertEquals(Arrays.asList("dialog: The user agreement has changed",
                "dialog: Please read the new user agreement, version 1.", "dialog: I have read the new user agreement.",
                "dialog: Disagree", "dialog: Agree"), host.screen());
        // Nothing reaches the game until the new agreement is accepted.
        assertTrue(host.handed().isEmpty());
        host.tap("Agree");
        host.run(500);
        assertEquals("1", host.calls("protocol-agree.html").get(0).params.get("protocol"));
        assertTrue(host.handed().get(0), host.handed().get(0).contains("name='lily'"));
    }
}
