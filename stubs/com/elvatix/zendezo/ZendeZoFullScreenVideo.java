/*
 * Stand-in for the ad SDK's full-screen video and the ad service behind it (not rebuilt): it loads
 * at once, and show plays a full-screen placeholder with the word "Full-screen video" for
 * PlaceholderAd.PLAY_MS; a tap on it is a click and its Close control closes it. A video closed
 * before its end reports no completion. The orientation is not used.
 */
package com.elvatix.zendezo;

import android.app.Activity;

import com.elvatix.zendezo.listener.OnAuFullScreenVideoAdListener;

import placeholder.PlaceholderAd;

public class ZendeZoFullScreenVideo {
    private final Activity activity;
    private final OnAuFullScreenVideoAdListener listener;
    private boolean ready;

    public ZendeZoFullScreenVideo(Activity activity, String positionId, int orientation, final OnAuFullScreenVideoAdListener listener) {
        this.activity = activity;
        this.listener = listener;
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onVideoAdLoaded();
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        PlaceholderAd.play(activity, "Full-screen video", PlaceholderAd.PLAY_MS, new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdShow();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdComplete(false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdVideoBarClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdClosed();
            }
        });
    }
}
