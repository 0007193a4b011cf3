/*
 * Checks the activation gate that the gated_game key turns on between login and play. With the
 * game box installed, the dujia-check.html call is followed by dujia-activated.html with the same
 * session state. Without it, the login waits on a dialog and goes on only after the box is
 * installed and the game resumes.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.cocos2dx.javascript.StartAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The gate before play that a login passes when the game's server has its activation check on. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    @Test
    public void loginActivatesThePhoneThatHasTheGameBox() throws Exception {
        AccountHost host = new AccountHost("gated_game");
        host.login("ivy", "pw9");
        host.run(500);
        // Both calls carry the same state, tying the activation to the session that was checked.
        String state = host.calls("dujia-check.html").get(0).params.get("state");
        assertEquals(state, host.calls("dujia-activated.html").get(0).params.get("state"));
        assertTrue(host.handed().get(0).contains("name='ivy'"));
    }

    @Test
    public void withoutTheGameBoxTheLoginWaitsAtTheGateUntilItIsInstalled() throws Exception {
        AccountHost host = new AccountHost("gated_game");
        // The player removes the game box after the purchase check.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.m4399.gamecenter");
        host.login("jack", "pw10");
        host.run(500);
        assertEquals(Arrays.asList("dialog: This game is played with the game box.", "dialog: Get the game box"),
                host.screen());
        assertTrue(host.handed().isEmpty());

        // The player installs it and comes back to the game.
        StartAccess.installGameBox();
        // Pausing and resuming the game activity is what makes the waiting gate look for the box
        // again.
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(host.game);
        android.callActivityOnResume(host.game);
        host.run(500);
        // Exactly one activation follows the resume, and the get-the-box dialog is gone.
        assertEquals(1, host.calls("dujia-activated.html").size());
        assertTrue(host.handed().get(0).contains("name='jack'"));
        assertFalse(host.screen().contains("dialog: Get the game box"));
    }
}
