/*
 * Drives a login through UcStart and checks each popup that follows, in order, by clicking through
 * it in a Robolectric run. next runs the UcStart loop until a showing dialog of the asked type
 * appears that is not already in seen, then records it. Because it is recorded, a later call for
 * the same type picks up the following dialog. click finds a view by its resource name through
 * ResUtils and clicks it. The second test closes everything on one start, then logs in with a
 * fresh UcStart to check which popups stay away.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import app.ui.BaseDialog;
import app.ui.FragmentLauncher;
import org.cocos2dx.javascript.UcStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The popups after login, in turn: complaint notice, VIP notice, VIP coupons, a coupon, the special-shaped ad. */
@RunWith(RobolectricTestRunner.class)
public class StartupPopupsTest {
    private final UcStart uc = new UcStart();
    private Activity game;

    /**
     * Dialogs stay here after they close; this list is the only thing that tells two
     * NoticeDialogs, or two BaseDialogs, in a row apart.
     */
    private final List<Dialog> seen = new ArrayList<>();

    /** The next popup of that type to come up. */
    private Dialog next(Class<?> type) throws Exception {
        // The lambda's result is not kept, so showing is called again to fetch the dialog it
        // found.
        uc.runUntil(() -> showing(type) != null);
        seen.add(showing(type));
        return seen.get(seen.size() - 1);
    }

    private Dialog showing(Class<?> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Robolectric's shown-dialog list also keeps dialogs already dismissed, hence the
            // isShowing check.
            if (type.isInstance(dialog) && dialog.isShowing() && !seen.contains(dialog)) {
                return dialog;
            }
        }
        return null;
    }

    private void click(Dialog dialog, String id) {
        // With no view of that id in the dialog, findViewById returns null and the click fails the
        // test.
        dialog.findViewById(ResUtils.id(id)).performClick();
    }

    @Test
    public void popupsComeInTurnAfterLoginAndTheLastOneGoesOnIntoTheGame() throws Exception {
        game = uc.login();
        Dialog complaint = next(NoticeDialog.class);
        assertTrue(UcStart.screen(game).contains("dialog: About your report"));
        ImageView noTip = complaint.findViewById(ResUtils.id("m4399_ope_id_cb_select_not_tip"));
        assertEquals(View.VISIBLE, noTip.getVisibility());
        // Ticking this box before closing is what keeps the complaint notice from coming back at
        // the next start, as the second test checks.
        noTip.performClick();
        click(complaint, "m4399_ope_id_iv_close");

        Dialog vip = next(NoticeDialog.class);
        assertTrue(UcStart.screen(game).containsAll(Arrays.asList("dialog: Game box VIP",
                "dialog: Coupons every month\nA gift on your birthday", "dialog: VIP coupons are waiting for you",
                "dialog: See VIP")));
        // Its button opens its page in the SDK's page host; the coupons follow.
        click(vip, "m4399_id_tv_positive");
        // The pause gives the page host time to start, so the last entry of uc.started is the VIP
        // page.
        uc.run(200);
        Activity page = uc.started.get(uc.started.size() - 1);
        assertEquals("https://m.uc.example/vip/index.html", page.getIntent()
                .getBundleExtra(FragmentLauncher.KEY_ARGUMENTS).getString("HtmlFragment.KEY_ENTRY_URL"));

        Dialog vipCoupons = next(BaseDialog.class);
        assertTrue(UcStart.screen(game).contains("dialog: Your VIP coupons"));
        assertTrue(UcStart.screen(game).contains("dialog: 5 off your next top-up"));
        click(vipCoupons, "m4399_ope_id_btn_coupon_get");
        assertEquals(ResUtils.getString("m4399_ope_account_coupon_dialog_get_success"), ShadowToast.getTextOfLatestToast());

        Dialog coupon = next(BaseDialog.class);
        assertTrue(UcStart.screen(game).contains("dialog: A coupon for you"));
        click(coupon, "m4399_ope_id_iv_coupon_close");

        Dialog ad = next(SpecialShapedDialog.class);
        uc.runUntil(() -> ad.findViewById(ResUtils.id("m4399_ope_special_shaped_iv_close")).getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) ad.findViewById(ResUtils.id("m4399_ope_special_shaped_iv_pic"))).getDrawable() != null);
        click(ad, "m4399_ope_special_shaped_iv_close");
        uc.run(100);
        assertFalse(ad.isShowing());
    }

    @Test
    public void aNoticeClosedForGoodAndCouponsOfferedOnceAreNotShownAtTheNextStart() throws Exception {
        game = uc.login();
        Dialog complaint = next(NoticeDialog.class);
        complaint.findViewById(ResUtils.id("m4399_ope_id_cb_select_not_tip")).performClick();
        click(complaint, "m4399_ope_id_iv_close");
        // On this first start the VIP notice, both coupon dialogs and the ad are closed without
        // any other action.
        click(next(NoticeDialog.class), "m4399_ope_id_iv_close");
        click(next(BaseDialog.class), "m4399_ope_id_iv_coupon_close");
        click(next(BaseDialog.class), "m4399_ope_id_iv_coupon_close");
        click(next(SpecialShapedDialog.class), "m4399_ope_special_shaped_iv_close");
        uc.run(500);

        // The next start: straight to the VIP notice, then the ad, the coupons having been offered.
        game = new UcStart().login();
        // seen still holds the first start's dialogs, so only dialogs of the new start can match
        // here.
        next(NoticeDialog.class);
        assertTrue(UcStart.screen(game).contains("dialog: Game box VIP"));
        click(seen.get(seen.size() - 1), "m4399_ope_id_iv_close");
        next(SpecialShapedDialog.class);
        // No dialog still showing may carry the coupon-get button, which shows that neither coupon
        // dialog came back.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.findViewById(ResUtils.id("m4399_ope_id_btn_coupon_get")) != null);
        }
    }
}
