package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.AntiHost;
import org.cocos2dx.javascript.StartAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.provider.DeviceManager;

/**
 * The countdown that ends a session signed in elsewhere, as the abnormal check (AppStateReporter,
 * every 300 s of the foreground timer's real time) shows it with the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownDialogTest {
    @Test
    public void aSessionSignedInElsewhereCountsDownToItsLogout() throws Exception {
        AntiHost host = new AntiHost("2501", AntiHost.adult(501));
        assertTrue(DeviceManager.getInstance().isLoggedIn());
        CountdownDialog.show("Your account has signed in on another device.", "OK", 3);
        host.run(100);
        assertTrue(AntiHost.texts().contains("OK (3)"));
        // A second one is not shown over it.
        CountdownDialog.show("Your account has signed in on another device.", "OK", 9);
        host.run(100);
        // The first dialog keeps its own count, so the 9 never shows.
        assertFalse(AntiHost.texts().contains("OK (9)"));

        // One second into the count the label reads 2: it drops by one each second from the 3 it
        // was shown with.
        StartAccess.idle(1000);
        assertTrue(AntiHost.texts().contains("OK (2)"));
        StartAccess.idle(2000);
        // That is 3 s in all. At zero the dialog closes and the logged-in user is cleared.
        host.run(300);
        assertFalse(AntiHost.texts().contains("Your account has signed in on another device."));
        assertFalse(DeviceManager.getInstance().isLoggedIn());
    }
}
