/*
 * Drives the comment prompt that follows the popups after login. start logs the saved player in
 * and dismisses each popup until the comment check has been requested, and prompt finds the
 * comment dialog still on screen. The first test waits out the prompt's delay and taps its top
 * button twice: first without the game box's router, then with it. It then records a comment and
 * checks that a later start neither asks for the prompt's config nor shows the prompt. The second
 * test uses the game whose config has no auto section.
 */
package app.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.cocos2dx.javascript.StartAccess;
import org.cocos2dx.javascript.UcStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.ResUtils;
import server.CommentApi;

/** The comment prompt after the popups after login: the game box's comment page, and no prompt once commented. */
@RunWith(RobolectricTestRunner.class)
public class CommentPromptTest {
    private static final String UID = "1003";

    /** The game whose server asks for comments starts with the saved player, who closes the popups after login. */
    private static UcStart start() throws Exception {
        return start(CommentApi.GAME);
    }

    /**
     * Every poll dismisses every shown dialog, so the loop has to end as soon as
     * comment-check.html is asked, before the prompt's delay has run; a prompt shown during the
     * loop would be dismissed with the rest.
     */
    private static UcStart start(String game) throws Exception {
        UcStart uc = new UcStart(UID, game);
        uc.login();
        uc.runUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                dialog.dismiss();
            }
            return !uc.asked("comment-check.html").isEmpty();
        });
        return uc;
    }

    private static Dialog prompt() {
        // The shown-dialog list keeps dialogs after they are dismissed, so isShowing picks out the
        // one still open; null means no prompt is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CommentDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void thePromptComesAfterItsSecondsOpensTheGameBoxAndNotAgainOnceCommented() throws Exception {
        UcStart uc = start();
        // With CYCLE at 3 this runs 2000 ms, one second short of the prompt's delay, so no prompt
        // may be showing yet.
        uc.run((CommentApi.CYCLE - 1) * 1000);
        assertNull(prompt());
        uc.runUntil(() -> prompt() != null);
        Dialog dialog = prompt();

        // A game box without its router: its download is offered instead.
        dialog.findViewById(ResUtils.id("m4399_ope_id_btn_top")).performClick();
        // The download offer is a dialog on the first started page; it is dismissed before the
        // router is turned on.
        uc.runUntil(() -> UcStart.screen(uc.started.get(0)).contains("dialog: Get the game box"));
        ShadowDialog.getLatestDialog().dismiss();

        StartAccess.routeGameBox();
        // The page count taken before the second tap is the index of the page that tap opens.
        int pages = uc.started.size();
        dialog.findViewById(ResUtils.id("m4399_ope_id_btn_top")).performClick();
        uc.runUntil(() -> uc.started.size() > pages);
        Activity page = uc.started.get(pages);
        // The router is started for a result, on the game-detail route with tab 3.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.ROUTER", asked.intent.getAction());
        assertEquals("gamedetail/activity", asked.intent.getStringExtra("routerUrl"));
        assertEquals(3, asked.intent.getIntExtra("com.m4399.gamecenter.tab.current.item", 0));
        // The player comments in the game box and comes back.
        StartAccess.server().comments.commented(UID, CommentApi.GAME);
        // The comment is recorded before the result comes back, so the returning result closes the
        // prompt and shows the config's comment_success text.
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        uc.runUntil(() -> !dialog.isShowing());
        assertEquals("Thanks for your comment", ShadowToast.getTextOfLatestToast());

        UcStart next = start();
        // CYCLE + 1 seconds, 4000 ms, is past the delay; because the check reports the comment, no
        // config is fetched and no prompt appears.
        next.run((CommentApi.CYCLE + 1) * 1000);
        assertTrue(next.asked("comment.html").isEmpty());
        assertNull(prompt());
    }

    @Test
    public void aConfigWithoutItsPromptSectionShowsThePromptWithoutButtons() throws Exception {
        // BARE_GAME's config holds only the texts and no auto section, yet the prompt still opens,
        // with all three of its buttons gone.
        UcStart uc = start(CommentApi.BARE_GAME);
        uc.runUntil(() -> prompt() != null);
        for (String button : new String[]{"m4399_ope_id_btn_top", "m4399_ope_id_btn_negative", "m4399_ope_id_btn_positive"}) {
            assertEquals(View.GONE, prompt().findViewById(ResUtils.id(button)).getVisibility());
        }
    }
}
