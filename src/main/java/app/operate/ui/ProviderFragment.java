package app.operate.ui;

import app.ui.BaseFragment;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Base fragment with access to the shared provider.
 */
public abstract class ProviderFragment extends BaseFragment {

    /**
     * Every call returns the process-wide DeviceManager singleton, not a per-fragment copy.
     */
    protected final DeviceManager getProvider() {
        return DeviceManager.getInstance();
    }
}
