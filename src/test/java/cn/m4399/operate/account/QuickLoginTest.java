package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The carriers' one-key login, offered when the game's server turns it on. Its settings come
 * sealed under a key that this tree leaves blank, so they don't open: they count as missing (180)
 * and are asked for again at the next check, and the login goes on to the web login page.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLoginTest {
    @Test
    public void oneKeyLoginLoadsItsSettingsThenTheWebPageLogsIn() throws Exception {
        AccountHost host = new AccountHost("quick_game");
        host.login("kate", "pw11");
        assertEquals("sdk_third_login_swith", host.calls("label-index.html").get(1).params.get("key"));
        assertEquals(2, host.calls("passport-config.html").size());
        assertTrue(host.handed().get(0), host.handed().get(0).contains("name='kate'"));
    }
}
