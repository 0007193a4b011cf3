/*
 * Wraps the caller's reward video listener. Every callback is logged and then posted to the UI
 * handler, where it is forwarded to the delegate only if one is set when the runnable runs.
 * Adapters report SDK events through it, and the base adapter sets the delegate on load and clears
 * it on destroy.
 */
package com.elvatix.zendezo.reward.impl;

import zendezo.util.FileLogger;
import cn.m4399.operate.UiHandler2;

import com.elvatix.zendezo.channel.base.AdListenerBase;
import com.elvatix.zendezo.listener.OnAuRewardVideoAdListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class RewardVideoListenerProxy extends AdListenerBase implements OnAuRewardVideoAdListener {

    /**
     * Read inside each posted runnable rather than when the event arrives, so clearing it also
     * drops events already queued.
     */
    private OnAuRewardVideoAdListener delegate;

    /**
     * Set true on completion and back to false on every close, so it tells whether a completion
     * arrived since the last close.
     */
    protected AtomicBoolean rewardCompleted = new AtomicBoolean(false);

    public RewardVideoListenerProxy() {
        super();
    }

    /**
     * The enable flag is handed to AdListenerBase unchanged; the adapters' base class passes true.
     */
    public RewardVideoListenerProxy(boolean enable) {
        super(enable);
    }

    public void setDelegate(OnAuRewardVideoAdListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onVideoAdShow() {

        FileLogger.logInfo("au4399-reward-video", "video ad show");

        UiHandler2.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoAdShow();
                }
            }
        });
    }

    @Override
    public void onVideoAdFailed(final String errorMsg) {

        FileLogger.logInfo("au4399-reward-video", errorMsg);

        UiHandler2.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoAdFailed(errorMsg);
                }
            }
        });
    }

    @Override
    public void onVideoAdComplete() {

        FileLogger.logInfo("au4399-reward-video", "video ad complete");

        // The flag is set before the delegate is notified, so it already reads true when the
        // posted callback runs.
        rewardCompleted.set(true);

        UiHandler2.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoAdComplete();
                }
            }
        });
    }

    @Override
    public void onVideoAdClosed() {

        FileLogger.logInfo("au4399-reward-video", "video ad closed");

        // 任何情况关闭激励视频 都应该重置  rewardCompleted
        // 这里不管是进行了奖励 还是正常观看完成，或者是用户主动关闭视频
        rewardCompleted.set(false);

        UiHandler2.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoAdClosed();
                }
            }
        });
    }

    @Override
    public void onVideoAdClicked() {

        FileLogger.logInfo("au4399-reward-video", "video ad clicked");

        UiHandler2.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoAdClicked();
                }
            }
        });
    }

    @Override
    public void onVideoAdLoaded() {

        FileLogger.logInfo("au4399-reward-video", "video ad loaded");

        UiHandler2.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onVideoAdLoaded();
                }
            }
        });
    }
}
