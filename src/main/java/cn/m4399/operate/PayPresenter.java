/*
 * Declares the payment flow: it keeps the account and token, starts payment from a host activity
 * with config, privacy policy and callbacks, and submits orders.
 */
package cn.m4399.operate;

import android.app.Activity;

import login.ClientConfig;

public interface PayPresenter {

    PreLoginStatus getAccount();

    void setAccount(LoginCallback callback);

    void setToken(String token);

    String getToken();

    void startPay(Activity host,
                  ClientConfig config,
                  PrivacyPolicyConfig pp,
                  EventCallback2 callback,
                  ItemsCallback items);

    void submitOrder(ClientConfig order,
                     LoginCallback token);
}
