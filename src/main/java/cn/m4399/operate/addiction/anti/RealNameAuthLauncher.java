/*
 * Fetches the real-name window configuration from the label endpoint and, once it arrives, shows a
 * RealNameAuthDialog whose close icon just dismisses it. It also fetches the confirm-popup
 * configuration that VerifyCallback uses. Both requests post the device parameters plus the user's
 * state and a label key.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ConfirmPopupConfig;
import cn.m4399.operate.DoubleImagePopupModel;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import java.util.HashMap;

public class RealNameAuthLauncher {

    /**
     * 展示实名认证弹窗
     */
    public static void start(final Activity activity) {
        // Nothing is shown unless the response has code 200, which requestWindowLabel filters for,
        // and also reports success.
        requestWindowLabel(new ResultCallback5<HttpResponse2>() {
            @Override
            public void onResult(Result<HttpResponse2> result) {
                // 请求成功时展示实名认证弹窗
                if (result.isSuccess()) {
                    DoubleImagePopupModel authInfo = new DoubleImagePopupModel();
                    // Each call parses into a fresh model and builds its own dialog.
                    authInfo.parse(result.getData().getJson());

                    final RealNameAuthDialog dialog = new RealNameAuthDialog(activity, authInfo);
                    // No account listener or result callback is set here, so the account row gets
                    // a null listener and defaultAccount is used.
                    dialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * 请求获取实名窗口配置
     */
    private static void requestWindowLabel(
            final ResultCallback5<HttpResponse2> callback) {
        // 获取设备信息
        HashMap<String, String> params = DeviceManager.getInstance().getDeviceParams();
        // 用户状态
        params.put("state", DeviceManager.getInstance().getUser().state);
        // 获取实名窗口标签 sdk_smrz_window_v2
        params.put("key", "sdk_smrz_window_v2");

        HttpRequestBuilder.post()
                .setUrl("https://api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class,
                        new ResultCallback5<HttpResponse2>() {
                            @Override
                            public void onResult(Result<HttpResponse2> result) {
                                // A non-200 result only shows its message as a toast; the caller's
                                // callback is never invoked for it.
                                if (200 == result.getCode()) {
                                    callback.onResult(result);
                                } else {
                                    UiHelper.showToastText(result.getMessage());
                                }
                            }
                        });
    }

    /**
     * 请求确认弹窗配置 sdk_smrz_window_ok
     */
    static void requestWindowOk(
            final ResultCallback5<ConfirmPopupConfig> callback) {
        // 获取设备信息
        HashMap<String, String> params = DeviceManager.getInstance().getDeviceParams();
        // 用户状态
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_ok");

        HttpRequestBuilder.post()
                .setUrl("https://api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsyncTyped(ConfirmPopupConfig.class, new ResultCallback5<ConfirmPopupConfig>() {
                    @Override
                    public void onResult(Result<ConfirmPopupConfig> result) {
                        // Every result, success or failure, is forwarded, so VerifyCallback
                        // decides how to fall back.
                        callback.onResult(result);
                    }
                });
    }
}
