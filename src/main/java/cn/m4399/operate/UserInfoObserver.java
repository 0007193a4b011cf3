/*
 * Tracks the logged-in user and keeps per-user state in step with it: an order history cache, an
 * order poller and the balance cache. refreshUser loads the pay config first; on success it
 * registers this observer with DeviceManager and binds the current user if that user is valid.
 * Later user updates bind, clear or switch the user by comparing uid values.
 */
package cn.m4399.operate;

import result.Result;
import android.text.TextUtils;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;

class UserInfoObserver implements Observer {
    private DeviceManager sdkProvider;
    private String uid, sessionToken;
    final SessionInfo sessionInfo = new SessionInfo();
    final Reserved sessionStore = new Reserved();
    final EmptyHolder loginStore = new EmptyHolder();
    final PayConfigLoader configStore = new PayConfigLoader();
    final BalanceHolder balanceCache = new BalanceHolder();
    final UserStore userStore = new UserStore();
    /**
     * Rebuilt for each user with the order lifetime taken from the pay config held in configStore.
     */
    OrderHistoryCache userConfig;
    /**
     * Created only once sdkProvider is set, which happens in onLoggedIn.
     */
    OrderPoller userSession;

    public UserInfoObserver() {
    }

    /**
     * sdkProvider is set before bindUser so that binding can start an OrderPoller.
     */
    private void onLoggedIn() {
        sessionToken = DeviceManager.getInstance().getDeviceInfo();
        sdkProvider = DeviceManager.getInstance();
        DeviceManager.getInstance().addUserObserver(this);

        final UserModel user = DeviceManager.getInstance().getUser();
        if (user.isValid()) {
            bindUser(user.uid);
        }
    }

    /**
     * Stops and drops the poller so that it no longer runs for the logged-out user.
     */
    private void clearUser() {
        this.uid = null;
        this.userConfig = null;
        if (userSession != null) {
            userSession.stop();
            userSession = null;
        }
        balanceCache.reset();
    }

    /**
     * Stops the previous poller before starting one for the new uid. Without sdkProvider no poller
     * is started.
     */
    private void changeUser(String uid) {
        this.uid = uid;
        this.userConfig = new OrderHistoryCache(uid, configStore.config.orderLifetime);
        if (sdkProvider != null) {
            if (userSession != null) {
                userSession.stop();
            }
            userSession = new OrderPoller(sdkProvider);
            userSession.start2();
        }
        balanceCache.reset();
    }

    PayConfig getConfig() {
        return configStore.config;
    }

    void bindUser(String uid) {
        this.uid = uid;
        this.userConfig = new OrderHistoryCache(uid, configStore.config.orderLifetime);
        if (sdkProvider != null) {
            userSession = new OrderPoller(sdkProvider);
            userSession.start2();
        }
        balanceCache.reset();
    }

    void refreshUser() {
        // The pay config has to load before onLoggedIn, because binding reads its order lifetime;
        // a failed load leaves the observer unregistered.
        configStore.loadPayConfig(new ResultCallback5<PayConfig>() {
            @Override
            public void onResult(Result<PayConfig> result) {
                if (result.isSuccess()) {
                    onLoggedIn();
                }
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            final UserModel user = (UserModel) arg;
            if (this.uid == null) {
                bindUser(user.uid);
            } else if (TextUtils.isEmpty(user.uid)) {
                clearUser();
            } else if (!TextUtils.equals(user.uid, this.uid)) {
                changeUser(user.uid);
            }
        }
    }
}
