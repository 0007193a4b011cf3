/*
 * Stand-in for the Cocos2d-x engine's GL surface view. No renderer is attached: the game's scenes
 * are drawn by the native engine, which is not rebuilt here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
