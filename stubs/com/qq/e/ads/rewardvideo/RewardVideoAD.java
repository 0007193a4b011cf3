/*
 * Stand-in for the Tencent GDT ad SDK (not rebuilt): only the members the reward video adapter
 * calls. A request is answered with a placeholder reward video that plays for
 * PlaceholderAd.PLAY_MS in a full-screen dialog; see PlaceholderAd.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

import placeholder.PlaceholderAd;

public class RewardVideoAD {
    private final RewardVideoADListener listener;
    private boolean cached;
    private boolean shown;

    /**
     * The posId is ignored here; GDT loads the ad of that placement.
     */
    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    /** Loads a new video; the same object serves again once it is cached. */
    public void loadAD() {
        cached = false;
        shown = false;
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                listener.onADLoad();
                cached = true;
                listener.onVideoCached();
            }
        });
    }

    public boolean isValid() {
        return cached;
    }

    public boolean hasShown() {
        return shown;
    }

    public void showAD(Activity activity) {
        shown = true;
        PlaceholderAd.play(activity, "Reward video", PlaceholderAd.PLAY_MS, new Runnable() {
            @Override
            public void run() {
                listener.onADShow();
                listener.onADExpose();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onVideoComplete();
                listener.onReward(new HashMap<String, Object>());
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onADClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onADClose();
            }
        });
    }
}
