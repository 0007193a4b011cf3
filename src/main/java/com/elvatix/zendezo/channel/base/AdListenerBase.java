package com.elvatix.zendezo.channel.base;

import com.elvatix.zendezo.core.model.AdPosition;

/**
 * Base of the listeners that a channel adapter reports to: knows the position it reports for.
 */
public abstract class AdListenerBase {
    protected final boolean enabled;
    protected AdPosition adPosition;

    public AdListenerBase() {
        // Listeners made without an argument are not enabled.
        this(false);
    }

    public AdListenerBase(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * adPosition stays null until this is called.
     */
    public void setAdPosition(AdPosition adPosition) {
        this.adPosition = adPosition;
    }
}
