/*
 * Shared base for reward video adapters. load records the activity, position and caller listener,
 * and rejects the call when cooling down or when the SDK class named by getSdkClassName is
 * missing. Otherwise it initializes the channel SDK and calls the subclass's startLoad only on
 * success. Subclasses report events through the shared proxy listener, and destroy detaches the
 * caller from it.
 */
package com.elvatix.zendezo.reward.impl;

import android.app.Activity;

import zendezo.util.ClassChecker;

import com.elvatix.zendezo.channel.init.ChannelSdkInitializer;
import com.elvatix.zendezo.channel.init.callback.ChannelInitCallback;
import com.elvatix.zendezo.reward.api.RewardVideoAdApi;
import com.elvatix.zendezo.core.adapter.BaseAdAdapter;
import com.elvatix.zendezo.core.model.AdPosition;
import com.elvatix.zendezo.core.channel.ChannelNames;
import com.elvatix.zendezo.error.AdErrorMessages;
import com.elvatix.zendezo.listener.OnAuRewardVideoAdListener;

/**
 * 激励视频广告适配基类
 */
public abstract class BaseRewardVideoAd extends BaseAdAdapter implements RewardVideoAdApi {

    protected Activity activity;
    protected AdPosition adPosition;

    /**
     * Created once per adapter; load swaps its delegate on each call, so events from an earlier
     * request reach whichever listener was set last.
     */
    protected RewardVideoListenerProxy listener = new RewardVideoListenerProxy(true);

    protected abstract void startLoad();

    @Override
    public void load(final Activity activity, final AdPosition pos, OnAuRewardVideoAdListener ext) {

        this.listener.setDelegate(ext);
        this.listener.setAdPosition(pos);

        adPosition = pos;
        this.activity = activity;

        // The cooling failure goes straight to ext rather than through the proxy, so it is neither
        // logged by the proxy nor posted to the UI handler.
        if (isCoolingDown(pos.coolingTime)) {
            ext.onVideoAdFailed(AdErrorMessages.coolingMessage(pos.coolingTime));
            return;
        }

        if (ClassChecker.isClassMissing(getSdkClassName())) {
            listener.onVideoAdFailed(AdErrorMessages.format(
                    "Reward Video", AdErrorMessages.classMissingMessage(getSdkClassName())));
            return;
        }

        // 不能直接开始请求，需要初始化
        ChannelSdkInitializer.initialize(pos, new ChannelInitCallback() {
            @Override
            public void onSuccess() {
                startLoad();
            }

            @Override
            public void onFailed() {
                listener.onVideoAdFailed(ChannelNames.getDisplayName(pos.platformName) + " Channel SDK Init failed");
            }
        });

    }

    @Override
    public void destroy() {
        listener.setDelegate((OnAuRewardVideoAdListener) null);
    }

}
