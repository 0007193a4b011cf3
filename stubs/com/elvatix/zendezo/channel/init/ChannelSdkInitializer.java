/*
 * Stand-in for the ad SDK's channel start-up, which starts each ad network's SDK with the keys
 * that the ad server hands out (not rebuilt). The stand-in networks need no start: it answers on
 * the main thread, success for a channel it knows and failure for any other.
 */
package com.elvatix.zendezo.channel.init;

import android.os.Handler;
import android.os.Looper;

import com.elvatix.zendezo.channel.init.callback.ChannelInitCallback;
import com.elvatix.zendezo.core.channel.ChannelNames;
import com.elvatix.zendezo.core.model.AdPosition;

public class ChannelSdkInitializer {
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void initialize(AdPosition pos, final ChannelInitCallback callback) {
        final boolean known = !ChannelNames.getDisplayName(pos.platformName).equals(pos.platformName);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (known) {
                    callback.onSuccess();
                } else {
                    callback.onFailed();
                }
            }
        });
    }
}
