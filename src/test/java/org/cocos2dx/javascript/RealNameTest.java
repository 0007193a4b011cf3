/*
 * Drives the real-name form that comes up after login for a player whose real name the server does
 * not hold. The test fills the form's two text fields by resource id and taps Submit. form scans
 * every dialog shown so far and keeps the last one still showing that has the name field. This
 * lets a test tell a new form from one that was closed, or from one a confirmation has hidden. The
 * cases are a refused number, an adult who is then no longer watched, a visitor led back to the
 * form, a minor's confirmation step, and a number held by another uid that goes to manual review.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;

/** Real-name registration: the form the server asks for, its checks and what follows. */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    /** The newest real-name form on screen (the popups after login may come over it). */
    static Dialog form() {
        // Stays null when no form is showing, in which case submit throws on its first
        // findViewById.
        Dialog form = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dismissed dialog stays in the shown-dialogs list, hence the isShowing check.
            if (dialog.isShowing() && dialog.findViewById(ResUtils.id("m4399_ope_id_edt_name")) != null) {
                form = dialog;
            }
        }
        return form;
    }

    /** Fills the newest form and sends it. */
    static Dialog submit(AntiHost host, String name, String id) throws Exception {
        Dialog form = form();
        ((EditText) form.findViewById(ResUtils.id("m4399_ope_id_edt_name"))).setText(name);
        ((EditText) form.findViewById(ResUtils.id("m4399_ope_id_edt_identify"))).setText(id);
        // Clicks the newest Submit on screen, which belongs to this form as long as the form is on
        // top.
        AntiHost.click("Submit");
        // A short run lets the request go out; callers then wait for the outcome they expect.
        host.run(300);
        return form;
    }

    @Test
    public void aPlayerWithoutRealNameRegistersOneAndPlaysFreely() throws Exception {
        AntiHost host = new AntiHost("2101", null);
        assertTrue(AntiHost.texts().containsAll(Arrays.asList("Real-name registration", "Name", "ID number", "Submit")));
        // A number the server refuses: its reason shows in the form.
        Dialog form = submit(host, "Li Lei", "110101199001011238");
        host.runUntilShown("The name or ID number is not valid");
        assertTrue(form.isShowing());
        assertTrue(AntiHost.texts().contains("The name or ID number is not valid"));

        // adult(101) builds an ID number with a 1990 birth date and a computed check digit.
        submit(host, "Li Lei", AntiHost.adult(101));
        host.runUntil(() -> !form.isShowing());
        assertFalse(form.isShowing());
        assertTrue(AdultVerifier.isAdult());
        // An adult is not watched: the check after the registration stops the watch.
        int sent = host.heartbeats().size();
        host.play(130);
        assertEquals(sent, host.heartbeats().size());
    }

    @Test
    public void aVisitorIsLedBackToTheFormAndAMinorsNumberIsConfirmedFirst() throws Exception {
        AntiHost host = new AntiHost("2102", null);
        // Kept final for the lambda below, which waits for a form other than this one.
        final Dialog first = form();
        // Closing the form with its icon instead of submitting is what leads to the visitor popup.
        first.findViewById(ResUtils.id("m4399_ope_id_iv_close")).performClick();
        host.runUntilShown("Visitor");
        assertTrue(AntiHost.texts().containsAll(Arrays.asList("Visitor", "Without a real name you cannot play.")));
        AntiHost.click("Register now");
        // form() is compared by identity: Register now has to open a new dialog, not show the
        // closed one again.
        host.runUntil(() -> form() != null && form() != first);
        Dialog form = submit(host, "Han Meimei", AntiHost.minor(102));
        host.runUntilShown("Confirm your real name");
        assertTrue(AntiHost.texts().contains("Confirm your real name"));
        assertFalse(form.isShowing());
        // Edit is expected to bring back the same dialog that the confirmation hid.
        AntiHost.click("Edit");
        host.run(1000);
        assertTrue(form.isShowing());

        // The same minor's number is submitted again, and this time the form is expected to close.
        submit(host, "Han Meimei", AntiHost.minor(102));
        host.runUntil(() -> !form.isShowing());
        assertFalse(form.isShowing());
        assertFalse(AdultVerifier.isAdult());
        // AntiHost sets the minor allowance to 5400 seconds, and 5400 / 60 gives the 90 minutes
        // shown.
        assertTrue(AntiHost.texts().contains("You can play 90 more minutes today."));
    }

    @Test
    public void aNumberHeldByAnotherPlayerWaitsForManualReview() throws Exception {
        AntiHost host = new AntiHost("2103", null);
        // Registering the same number under uid 2199 first is what makes this player's submission
        // clash with another account.
        host.anti.registerRealName("2199", AntiHost.adult(103));
        submit(host, "Li Lei", AntiHost.adult(103));
        host.runUntilShown("Checking your real name...");
        // The check lasts the seconds the server gives, then the review follows.
        host.runUntilShown("Your real name is under manual review");
        assertTrue(AntiHost.texts().containsAll(Arrays.asList("Your real name is under manual review",
                "This ID number is already used by another account.")));

        AntiHost.click("Send the review form");
        host.run(500);
        // The review page opens as an OperateActivity, with its entry URL in a fragment-arguments
        // bundle under these keys.
        Intent page = Start.front(host.started).getIntent();
        assertTrue(Start.front(host.started) instanceof OperateActivity);
        // The token is at- followed by the saved user's state, giving at-state-2103, and the
        // client id comes from the init state.
        assertEquals("https://m.sdk-api.example/review?uid=2103&token=at-state-2103&client="
                + DeviceManager.getInstance().getInitState().clientAttrs.clientId,
                page.getBundleExtra("AbsActivity.KEY_FRAGMENT_ARGUMENTS").getString("HtmlFragment.KEY_ENTRY_URL"));
    }
}
