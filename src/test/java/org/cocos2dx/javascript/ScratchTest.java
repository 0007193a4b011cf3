package org.cocos2dx.javascript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;

import cn.m4399.operate.provider.DeviceManager;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void review() throws Exception {
        AntiHost host = new AntiHost("1005");
        host.anti.registerRealName("9999", AntiAddictionTest.ADULT);
        DeviceManager.getInstance().getAntiTool().proceed();
        AntiAddictionTest.play(65);
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) form.findViewById(cn.m4399.operate.ResUtils.id("m4399_ope_id_edt_name"))).setText("Han Meimei");
        ((android.widget.EditText) form.findViewById(cn.m4399.operate.ResUtils.id("m4399_ope_id_edt_identify"))).setText(AntiAddictionTest.ADULT);
        AntiHost.click("Submit");
        Start.run(1500);
        System.out.println("TEXTS1 " + AntiHost.texts());
        AntiAddictionTest.play(10);
        System.out.println("TEXTS2 " + AntiHost.texts());
        AntiHost.click("Send the review form");
        Start.run(500);
        System.out.println("NEXT " + shadowOf(host.activity).getNextStartedActivity());
        for (GameServer.Call c : host.server.calls()) System.out.println("CALL " + c);
    }

    @Test
    public void face() throws Exception {
        AntiHost host = new AntiHost("1006");
        host.anti.registerRealName("1006", AntiAddictionTest.ADULT);
        host.anti.askFaceCheck("1006");
        DeviceManager.getInstance().getAntiTool().proceed();
        AntiAddictionTest.play(65);
        System.out.println("TEXTS1 " + AntiHost.texts());
        AntiHost.click("Why?");
        Start.run(1000);
        System.out.println("TEXTS2 " + AntiHost.texts());
        AntiHost.click("Back");
        Start.run(1000);
        System.out.println("TEXTS3 " + AntiHost.texts());
        AntiHost.click("Start face check");
        Start.run(2000);
        System.out.println("TEXTS4 " + AntiHost.texts());
        for (GameServer.Call c : host.server.calls()) System.out.println("CALL " + c);
    }
}
