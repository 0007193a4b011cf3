/*
 * Drives two of the SDK's dialogs on a freshly launched game activity under Robolectric, and reads
 * what they show through Start's screen reader. The first test builds a MessageDialog from a
 * DialogBuilder, shows it, and checks its texts, its window width and what each button does. The
 * second test feeds a CallbackTask three scripted answers and clicks through its retry dialogs
 * until the success is delivered. setUp launches in a new process before each test and sets
 * AppContext's anim state from that activity before any dialog is built.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.ui.BaseDialog;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.CallbackTask;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.TaskCallback2;
import result.Result;
import ui.MessageDialog;

/** The SDK's dialogs on the game's activity: built through the builder, and the retry chain. */
@RunWith(RobolectricTestRunner.class)
public class SdkDialogsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Start.launch resets the SDK's process-wide state first, so dialogs and state from an
        // earlier test do not carry over.
        activity = Start.launch();
        AppContext.setAnimState(new AppContext.AnimState(activity));
    }

    /**
     * Finds the button by the resource id that ResUtils resolves from the name, then clicks it; an
     * id that is not in the dialog gives null and a NullPointerException.
     */
    private static void click(Dialog dialog, String id) {
        dialog.findViewById(ResUtils.id(id)).performClick();
    }

    @Test
    public void builtDialogShowsItsTextsAtItsWidthAndHandsButtonsOn() throws Exception {
        // Collects the which argument of each positive click; after one click it must hold exactly
        // BUTTON_POSITIVE.
        final List<Integer> clicks = new ArrayList<>();
        MessageDialog dialog = new MessageDialog(activity, new BaseDialog.DialogBuilder()
                .setTitle("Update ready")
                .width(ResUtils.dimen("m4399_ope_dialog_width_304"))
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        clicks.add(which);
                    }
                })
                .negative("Later", null), "A new version is ready.");
        dialog.show();
        // Lets the main looper run for 100 ms, so the work that show posts has run before the
        // screen is read.
        Start.run(100);

        // The order follows a depth-first walk of the view tree, so the layout puts the negative
        // button ahead of the positive one.
        assertEquals(Arrays.asList("dialog: Update ready", "dialog: A new version is ready.",
                "dialog: Later", "dialog: Install"), Start.screen(activity));
        assertEquals(ResUtils.dimen("m4399_ope_dialog_width_304"), dialog.getWindow().getAttributes().width);
        click(dialog, "m4399_id_tv_positive");
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);
        // A button with a listener only calls the listener; the dialog stays open.
        assertTrue(dialog.isShowing());
        // A button with no listener closes the dialog.
        click(dialog, "m4399_id_tv_negative");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedLoadsOfferRetryAndTheResultArrivesOnceItSucceeds() throws Exception {
        // Each load takes the next answer in turn: first code 184, then code 1, then success; a
        // fourth load would make removeFirst throw NoSuchElementException.
        final LinkedList<Result<String>> answers = new LinkedList<>(Arrays.<Result<String>>asList(
                new Result<String>(184, false, "offline"),
                new Result<String>(1, false, "server said no"),
                new Result<>(Result.SUCCESS, "data")));
        final List<Result<String>> delivered = new ArrayList<>();
        new CallbackTask<>(activity, new TaskCallback2<String>() {
            @Override
            public void onResult(ResultCallback5<String> callback) {
                callback.onResult(answers.removeFirst());
            }
        }, new ResultCallback5<String>() {
            @Override
            public void onResult(Result<String> result) {
                delivered.add(result);
            }
        }).load();
        Start.run(100);

        Dialog network = ShadowDialog.getLatestDialog();
        assertTrue(Start.screen(activity).contains("dialog: " + ResUtils.getString("m4399_ope_network_error_dialog_title")));
        // The retry loads again, gets code 1, and so brings up the failure dialog instead.
        click(network, "m4399_id_tv_positive");
        Start.run(100);

        Dialog failure = ShadowDialog.getLatestDialog();
        assertFalse(network.isShowing());
        assertTrue(Start.screen(activity).contains("dialog: " + ResUtils.getString("m4399_ea_al_result_handler_failure_dialog_message")));
        // Failed answers never reach the result callback.
        assertTrue(delivered.isEmpty());
        // The second retry gets the success, which is delivered exactly once and closes the
        // dialog.
        click(failure, "m4399_id_tv_positive");
        Start.run(100);

        assertFalse(failure.isShowing());
        assertEquals(1, delivered.size());
        assertEquals("data", delivered.get(0).getData());
    }
}
