package cn.m4399.operate;

import android.content.Context;

/**
 * Holds a context and an enabled switch.
 */
public final class RequestOptions {
    /**
     * The context is stored but no getter is shown, so only the enabled switch can be read back.
     */
    private Context context;
    private boolean enabled;

    public RequestOptions setContext(Context context) {
        this.context = context;
        return this;
    }

    public RequestOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Whether the option is enabled
     *
     * @return the value set by {@link #setEnabled(boolean)}
     */
    public boolean isEnabled() {
        return enabled;
    }
}
