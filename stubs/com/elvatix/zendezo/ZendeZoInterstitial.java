/*
 * Stand-in for the ad SDK's interstitial and the ad service behind it (not rebuilt): it loads at
 * once, and show puts up a full-screen placeholder with the word "Interstitial ad"; a tap on it is
 * a click and its Close control closes it.
 */
package com.elvatix.zendezo;

import android.app.Activity;

import com.elvatix.zendezo.listener.OnAuInterstitialAdListener;

import placeholder.PlaceholderAd;

public class ZendeZoInterstitial {
    private final Activity activity;
    private final OnAuInterstitialAdListener listener;

    public ZendeZoInterstitial(Activity activity, String positionId, final OnAuInterstitialAdListener listener) {
        this.activity = activity;
        this.listener = listener;
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialLoaded();
            }
        });
    }

    public void show() {
        PlaceholderAd.play(activity, "Interstitial ad", 0, null, null, new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialClicked();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialClosed();
            }
        });
    }
}
