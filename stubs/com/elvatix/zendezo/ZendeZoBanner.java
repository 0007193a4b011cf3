/*
 * Stand-in for the ad SDK's banner and the ad service behind it (not rebuilt): loadAd answers with
 * a placeholder banner, a green bar of 300 x 50 dp with the word "Banner ad"; a tap on it is a
 * click and its Close control closes it.
 */
package com.elvatix.zendezo;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.elvatix.zendezo.listener.OnAuBannerAdListener;

import placeholder.PlaceholderAd;

public class ZendeZoBanner {
    private final Activity activity;
    private final OnAuBannerAdListener listener;

    public ZendeZoBanner(Activity activity, String positionId, OnAuBannerAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                View view = PlaceholderAd.view(activity, "Banner ad", Color.rgb(0x1b, 0x5e, 0x20), new Runnable() {
                    @Override
                    public void run() {
                        listener.onBannerClicked();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        listener.onBannerClosed();
                    }
                });
                float density = activity.getResources().getDisplayMetrics().density;
                view.setLayoutParams(new ViewGroup.LayoutParams((int) (300 * density), (int) (50 * density)));
                listener.onBannerLoaded(view);
            }
        });
    }
}
