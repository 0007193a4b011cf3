/*
 * Opens one of the SDK's web pages from the launched game and checks that it comes up in
 * OperateActivity. Under Robolectric the builder's start only records the intent, so the test
 * takes that intent from the game's shadow and builds the host activity from it itself. It then
 * checks the title on the window, the URL loaded into the native WebView, and that back finishes
 * the host.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.HtmlFragment;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.OperateActivity;

/** A web page of the SDK, opened from the game through the launcher into OperateActivity. */
@RunWith(RobolectricTestRunner.class)
public class SdkPageTest {
    @Test
    public void pageOpensInTheHostWithItsTitleAndEntryUrlAndBackClosesIt() throws Exception {
        Activity game = Start.launch();
        AppContext.setAnimState(new AppContext.AnimState(game));

        HtmlFragment.newBuilder().setTitle("Help").setNavigation(0)
                .setEntryUrl("https://help.example/faq").start(game, OperateActivity.class);
        // The intent that the builder's start asked of the game activity, recorded instead of
        // being launched.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        Activity host = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        // Gives the fragment 100 ms of looper time to set its title and load its entry URL.
        Start.run(100);

        assertTrue(Start.screen(host).contains("window: Help"));
        WebView web = host.findViewById(ResUtils.id("m4399_native_webview"));
        assertEquals("https://help.example/faq", shadowOf(web).getLastLoadedUrl());
        // Back on the entry page finishes the host instead of leaving it open.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }
}
