/*
 * Performs the token exchange by posting the given parameters to a URL, then sorts the reply into
 * a login, an account choice or a failure. Each exchange starts its own StatBuilder with the app
 * id, channel and current ticket, and marks it successful only on code 100. That payload is copied
 * and passed to the event callback with code 0. exchangeToken treats any other code as a failure,
 * while exchangeTokenOrRetry hands a multi-account reply to the items callback. Failures end the
 * login through LoginManager.finishLogin and are reported with the app id, key, channel and
 * ticket.
 */
package login;

import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.EventCallback2;
import cn.m4399.operate.GameBoxInfoCopy;
import cn.m4399.operate.ItemsCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.StatBuilder;
import cn.m4399.operate.StatReporter2;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import java.util.Map;

public class TokenExchanger {
    private final String appId;
    private final String appKey;
    private final String channel;

    /**
     * Read when an exchange starts, for the stat, and again when a failure is reported; a change
     * between the two shows only in the report.
     */
    private String ticket;

    public TokenExchanger(String appId, String appKey, String channel) {
        this.appId = appId;
        this.appKey = appKey;
        this.channel = channel;
    }

    /**
     * A new builder is created and started on each call, so concurrent exchanges do not share stat
     * state.
     */
    private StatBuilder buildRequest() {
        return new StatBuilder()
                .service(appId, channel, ticket)
                .action("login")
                .start();
    }

    private void reportLogin(final EventCallback2 callback,
                             final Result<LoginResponse> response,
                             String event) {
        // The login is finished with the reply's code and message before the report is sent.
        LoginManager.finishLogin(callback, response.getCode(), response.getMessage());

        StatReporter2.report(new ErrorReportBuilder()
                .action(event)
                .result(response)
                .service(appId, appKey, channel, ticket)
                .build());
    }

    /**
     * 设置身份验证码 ticket
     *
     * @param ticket ticket
     */
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * 令牌交换，登录不存在多账号的情况
     *
     * @param url           令牌交换服务的地址
     * @param params        交换令牌请求参数
     * @param eventCallback 令牌交换的结果
     */
    public void exchangeToken(String url, Map<String, String> params,
                              final EventCallback2 eventCallback) {
        final StatBuilder statBuilder = buildRequest();
        HttpRequestBuilder.post()
                .setUrl(url)
                .addBodyParams(params)
                .executeAsyncTyped(LoginResponse.class,
                        new ResultCallback5<LoginResponse>() {
                            @Override
                            public void onResult(Result<LoginResponse> response) {
                                Logger.verbose("****** 4.1 Login-Exchange token: %s",
                                        response);
                                Logger.debugFormat(
                                        "====== 4.1 Login-Exchange token: %s",
                                        response.isSuccess());
                                if (response.isSuccess()) {
                                    LoginResponse payload = response.getData();
                                    // Code 100 is a plain login; any other code in a successful
                                    // reply goes to reportLogin, because this variant offers no
                                    // account selection.
                                    if (response.getCode() == 100) {
                                        // 登录成功
                                        statBuilder.success();
                                        eventCallback.onEvent(0, response.getMessage(),
                                                GameBoxInfoCopy.copyOf(payload));
                                    } else {
                                        // Both this case and a failed reply are reported under the
                                        // "multi_login" event.
                                        reportLogin(eventCallback,
                                                response, "multi_login");
                                    }
                                } else {
                                    reportLogin(eventCallback,
                                            response, "multi_login");
                                }
                            }
                        });
    }

    /**
     * 令牌交换，登录可能存在多账号的情况
     *
     * @param url           令牌交换服务的地址
     * @param params        交换令牌请求参数
     * @param eventCallback 令牌交换的结果
     * @param itemsCallback 存在多账号时回传手机号与账号列表
     */
    public void exchangeTokenOrRetry(String url,
                                     Map<String, String> params,
                                     final EventCallback2 eventCallback,
                                     final ItemsCallback itemsCallback) {
        final StatBuilder statBuilder = buildRequest();
        HttpRequestBuilder.post()
                .setUrl(url)
                .addBodyParams(params)
                .executeAsyncTyped(LoginResponse.class,
                        new ResultCallback5<LoginResponse>() {
                            @Override
                            public void onResult(Result<LoginResponse> response) {
                                Logger.verbose("****** 4.0 Login-Exchange token: %s",
                                        response);
                                Logger.debugFormat(
                                        "====== 4.0 Login-Exchange token: %s",
                                        response.isSuccess());
                                if (response.isSuccess()) {
                                    LoginResponse payload = response.getData();
                                    if (response.getCode() == 100) {
                                        // 登录成功
                                        statBuilder.success();
                                        eventCallback.onEvent(0, response.getMessage(),
                                                GameBoxInfoCopy.copyOf(payload));
                                    } else {
                                        // A successful reply with another code passes the phone
                                        // and account list to itemsCallback. eventCallback is not
                                        // called and nothing is reported, which leaves the next
                                        // step to the items callback.
                                        itemsCallback.onItemsLoaded(payload.phone, payload.users);
                                    }
                                } else {
                                    // A failed reply here is reported under the "login" event.
                                    reportLogin(eventCallback,
                                            response, "login");
                                }
                            }
                        });
    }
}
