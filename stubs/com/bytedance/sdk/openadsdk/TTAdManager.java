/*
 * Stand-in for the Pangle (Toutiao) ad SDK (not rebuilt): only the members the reward video
 * adapter calls. A request is answered with a placeholder reward video that plays for
 * PlaceholderAd.PLAY_MS in a full-screen dialog; see PlaceholderAd.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
