/*
 * Checks the face check that the AntiApi server asks of an adult player. The test starts the
 * heartbeat watch, lets play bring up the status popup, and sets the face SDK's result beforehand
 * through setHostAnswer. reported gathers the outcomes sent to monitor.html for one order as
 * action:isSuccess pairs in call order. A failed attempt followed by a passed one therefore reads
 * verify:false, then verify:true.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.provider.DeviceManager;
import server.GameServer;

/** The face check that the server asks a player for, run through the face SDK with the host's answer. */
@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    /**
     * Clears the static answer so it does not carry into the next test, whose first attempt is
     * meant to fail.
     */
    @After
    public void noAnswer() {
        WbCloudFaceVerifySdk.setHostAnswer(null);
    }

    /** The outcomes of the face checks that the server was told of, for that order. */
    private static List<String> reported(String order) throws Exception {
        List<String> out = new ArrayList<>();
        for (GameServer.Call call : Start.server.calls()) {
            // Only calls that name this order count, so reports for other players on the shared
            // server are left out.
            if (call.path.endsWith("/monitor.html") && order.equals(call.params.get("orderNo"))) {
                // params holds a JSON string; optString gives an empty string, rather than
                // throwing, when isSuccess is missing.
                out.add(call.params.get("action") + ":" + new JSONObject(call.params.get("params")).optString("isSuccess"));
            }
        }
        return out;
    }

    @Test
    public void aFaceCheckThatPassesLetsThePlayerGoOn() throws Exception {
        AntiHost host = new AntiHost("2201", AntiHost.adult(201));
        // The order number returned here is what reported matches the monitor calls against.
        String order = host.anti.askFaceCheck("2201");
        // Starts the watch; the heartbeats sent during play are what bring up the face-check
        // popup.
        DeviceManager.getInstance().getAntiTool().proceed();
        // The status popup, and a bubble above it for a few seconds.
        host.play(60);
        assertTrue(AntiHost.texts().containsAll(Arrays.asList("Face check",
                "Please show that you are the holder of this account.", "A face check is needed to go on playing.")));

        // Set before the click, so the check that the click starts ends with this answer.
        WbCloudFaceVerifySdk.setHostAnswer(new WbFaceVerifyResult(true, "0.98", "91", null));
        AntiHost.click("Start face check");
        host.runUntilShown("Face check passed");
        assertEquals(Arrays.asList("verify:true"), reported(order));
        AntiHost.click("Continue");
        host.run(1000);
        assertFalse(AntiHost.texts().contains("Face check passed"));
        // The next check finds the order settled: no more face check.
        host.play(60);
        assertFalse(AntiHost.texts().contains("Please show that you are the holder of this account."));
    }

    @Test
    public void theCheckExplainsItselfAndWithoutACameraFailsUntilTriedAgain() throws Exception {
        AntiHost host = new AntiHost("2202", AntiHost.adult(202));
        String order = host.anti.askFaceCheck("2202");
        DeviceManager.getInstance().getAntiTool().proceed();
        host.play(65);
        AntiHost.click("Why?");
        host.runUntilShown("Why a face check?");
        AntiHost.click("Back");
        host.run(1000);
        assertFalse(AntiHost.texts().contains("Why a face check?"));
        assertTrue(AntiHost.texts().contains("Please show that you are the holder of this account."));

        // No answer is set at this point, so this first attempt, made without a camera, is
        // expected to fail.
        AntiHost.click("Start face check");
        host.runUntilShown("Face check failed");
        WbCloudFaceVerifySdk.setHostAnswer(new WbFaceVerifyResult(true, "0.98", "91", null));
        AntiHost.click("Try again");
        host.runUntilShown("Face check passed");
        assertEquals(Arrays.asList("verify:false", "verify:true"), reported(order));
    }
}
