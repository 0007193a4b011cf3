package com.elvatix.zendezo.channel.init.callback;

/**
 * Result of starting a channel's SDK.
 */
public interface ChannelInitCallback {
    /**
     * The channel's SDK started.
     */
    void onSuccess();

    /**
     * The SDK did not start, and no reason is passed.
     */
    void onFailed();
}
