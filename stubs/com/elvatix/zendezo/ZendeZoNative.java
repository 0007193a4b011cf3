/*
 * Stand-in for the ad SDK's native ad and the ad service behind it (not rebuilt): it loads at once
 * and answers with a placeholder, an orange panel of the asked width and 120 dp high (or the
 * asked height) with the word "Native ad". The first time the panel is seen on screen counts as
 * the exposure; a tap on it is a click and its Close control closes it.
 */
package com.elvatix.zendezo;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.elvatix.zendezo.listener.AuNativeAdListener;
import com.elvatix.zendezo.model.NativeAdSize;

import placeholder.PlaceholderAd;

public class ZendeZoNative {
    private boolean exposed;

    public ZendeZoNative(final Activity activity, String positionId, final NativeAdSize size, final AuNativeAdListener listener) {
        PlaceholderAd.later(new Runnable() {
            @Override
            public void run() {
                final View view = PlaceholderAd.view(activity, "Native ad", Color.rgb(0xe6, 0x51, 0x00), new Runnable() {
                    @Override
                    public void run() {
                        listener.onNativeAdClicked();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        listener.onNativeAdClosed();
                    }
                });
                int height = size.height == ViewGroup.LayoutParams.WRAP_CONTENT
                        ? (int) (120 * activity.getResources().getDisplayMetrics().density) : size.height;
                view.setLayoutParams(new ViewGroup.LayoutParams(size.width, height));
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!exposed && view.isShown()) {
                            exposed = true;
                            listener.onNativeAdExposure();
                        }
                    }
                });
                listener.onNativeAdLoaded(view);
            }
        });
    }
}
