/*
 * Launches the game through Start and checks that the launcher activity is the AppActivity it
 * records as AppActivity.activity, with its GL surface view placed as the first child of the
 * content frame's first child group and attached to the window.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launcherComesUpWithTheEngineView() throws Exception {
        Activity activity = Start.launch();
        assertTrue(activity instanceof AppActivity);
        assertSame(activity, AppActivity.activity);
        // The content frame's first child has to be a group, since the last two assertions cast it
        // to reach the surface view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ViewGroup);
        assertSame(AppActivity.activity.getGLSurfaceView(), ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        assertTrue(AppActivity.activity.getGLSurfaceView().isAttachedToWindow());
    }
}
