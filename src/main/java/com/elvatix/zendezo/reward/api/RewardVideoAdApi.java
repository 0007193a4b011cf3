/*
 * Contract for reward video adapters: load an ad for a position with a listener, show it, then
 * destroy.
 */
package com.elvatix.zendezo.reward.api;

import android.app.Activity;

import com.elvatix.zendezo.core.model.AdPosition;
import com.elvatix.zendezo.listener.OnAuRewardVideoAdListener;

public interface RewardVideoAdApi {
    void load(Activity activity, AdPosition pos, OnAuRewardVideoAdListener listener);

    void show(Activity activity, AdPosition pos);

    void destroy();
}
