package com.elvatix.zendezo;

import android.app.Activity;

import com.elvatix.zendezo.core.AdServer;
import com.elvatix.zendezo.core.channel.ChannelNames;
import com.elvatix.zendezo.core.model.AdPosition;
import com.elvatix.zendezo.listener.OnAuRewardVideoAdListener;
import com.elvatix.zendezo.reward.impl.BaiduRewardVideoAd;
import com.elvatix.zendezo.reward.impl.BaseRewardVideoAd;
import com.elvatix.zendezo.reward.impl.KuaishouRewardVideoAd;
import com.elvatix.zendezo.reward.impl.TencentRewardVideoAd;
import com.elvatix.zendezo.reward.impl.ToutiaoRewardVideoAd;

import java.util.HashMap;
import java.util.Map;

/**
 * A reward video for one ad position. It starts loading at once, through the adapter of the
 * channel that the ad server names for the position. One adapter serves a position for the whole
 * run, so its cooling time holds across the reward videos made for that position.
 */
public class ZendeZoRewardVideo {
    /**
     * Keyed by auPositionId, with one adapter per position for the whole process. The adapter's
     * cooling time is shared by every reward video made for that position.
     */
    private static final Map<String, BaseRewardVideoAd> adapters = new HashMap<>();

    private final Activity activity;
    private final AdPosition position;
    private final BaseRewardVideoAd adapter;
    private boolean ready;

    public ZendeZoRewardVideo(Activity activity, String positionId, final OnAuRewardVideoAdListener listener) {
        this.activity = activity;
        position = AdServer.getAdPosition(positionId);
        adapter = adapterFor(position);
        adapter.load(activity, position, new OnAuRewardVideoAdListener() {
            @Override
            public void onVideoAdLoaded() {
                // ready changes before the caller is told, so a listener that calls isReady sees
                // the new state.
                ready = true;
                listener.onVideoAdLoaded();
            }

            @Override
            public void onVideoAdShow() {
                ready = false;
                listener.onVideoAdShow();
            }

            @Override
            public void onVideoAdFailed(String msg) {
                ready = false;
                listener.onVideoAdFailed(msg);
            }

            @Override
            public void onVideoAdComplete() {
                // Completion, close and click leave ready as it is.
                listener.onVideoAdComplete();
            }

            @Override
            public void onVideoAdClosed() {
                listener.onVideoAdClosed();
            }

            @Override
            public void onVideoAdClicked() {
                listener.onVideoAdClicked();
            }
        });
    }

    private static BaseRewardVideoAd adapterFor(AdPosition pos) {
        BaseRewardVideoAd adapter = adapters.get(pos.auPositionId);
        if (adapter == null) {
            // Any other channel name, null included, gets the Toutiao adapter.
            if (ChannelNames.TENCENT.equals(pos.platformName)) {
                adapter = new TencentRewardVideoAd();
            } else if (ChannelNames.KUAISHOU.equals(pos.platformName)) {
                adapter = new KuaishouRewardVideoAd();
            } else if (ChannelNames.BAIDU.equals(pos.platformName)) {
                adapter = new BaiduRewardVideoAd();
            } else {
                adapter = new ToutiaoRewardVideoAd();
            }
            // The channel is chosen once. If the server later names another channel for this
            // position, the cached adapter still serves it.
            adapters.put(pos.auPositionId, adapter);
        }
        return adapter;
    }

    /** True from a load until the ad is shown or fails. */
    public boolean isReady() {
        return ready;
    }

    public void show() {
        // The call is passed on whatever isReady says.
        adapter.show(activity, position);
    }
}
