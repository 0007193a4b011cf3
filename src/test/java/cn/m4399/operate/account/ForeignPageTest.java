/*
 * Opens the foreign real-name page in OperateActivity through the customer-service router, as the
 * anti-addiction dialog would, and drives its android and AppBridge script bridges through
 * AccountHost. After the page reports a real-name update and asks to finish, the test checks two
 * things: that the account was fetched again with the same session state, and that the last
 * broadcast was the close action.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.operate.ui.CustomerServiceLauncher;
import cn.m4399.operate.addiction.anti.SecondaryDialog;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;

/**
 * The real-name page for foreign and guardian accounts, as the anti-addiction's real-name dialog
 * opens it; its script's bridge is called as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class ForeignPageTest {
    @Test
    public void pageThatUpdatedTheRealNameRefreshesTheAccountWhenItCloses() throws Exception {
        AccountHost host = new AccountHost("game_key");
        host.login("mike", "pw13");
        // The session state is kept to compare with the refresh request that follows the page's
        // close.
        String state = DeviceManager.getInstance().getUser().state;
        CustomerServiceLauncher.createRouter().setFragmentClass(ForeignFragment.class).setNavigation(1)
                .setEntryUrl("https://m.sdk-api.example/openapi/foreign-realname.html?uid=" + DeviceManager.getInstance().getUser().uid)
                .start(host.game, OperateActivity.class);
        ActivityController<OperateActivity> page = host.page();
        Object android = AccountHost.bridge(page.get(), "android");
        Object app = AccountHost.bridge(page.get(), "AppBridge");
        assertEquals("game_key", new JSONObject((String) AccountHost.call(android, "device")).getString("GAME_KEY"));
        // Counting oauth.html calls now makes the next one, at this index, the refresh that the
        // page's close starts.
        int oauths = host.calls("oauth.html").size();
        // The update message goes before finishActivity, so the page has already recorded a change
        // when it closes.
        AccountHost.call(app, "send", "{\"name\":\"sec:realname/updated\"}");
        AccountHost.call(android, "finishActivity", "");
        host.run(200);
        assertTrue(page.get().isFinishing());
        // settle runs the finishing page's closing work before the checks read the calls and
        // broadcasts.
        host.settle(page);

        // The account is fetched again, checked by the anti-addiction watch, and the real-name
        // dialog that opened the page is told to close.
        assertEquals(state, host.calls("oauth.html").get(oauths).params.get("state"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The close action must be the last broadcast sent, not just one of them.
        assertEquals(SecondaryDialog.CLOSE_ACTION, sent.get(sent.size() - 1).getAction());
    }
}
