/*
 * Shows the report page in a user-center dialog. initViews exposes this object to the page under
 * two JavaScript names, builds a navigation bar with return, customer-service and back-to-game
 * buttons, hides the service button and starts an asynchronous customer-config request. When that
 * request succeeds with a customer object, the handler shows the service button and stores the
 * entry URL and config that its click handler uses. The page reads its start parameters from arg()
 * and reports a finished complaint through onCommitSuccess.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import result.Result;
import app.operate.ui.CustomerServiceLauncher;
import app.ui.NavigationBar;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 举报窗口
 */
public class ReportViolationDialog extends UserCenterDialog {
    /**
     * Null until a successful config response supplies it; passed to the customer-service
     * launcher.
     */
    private JSONObject customerConfig;
    private String enterUrl;
    private String title;
    private Map<String, String> extraParams;

    protected ReportViolationDialog(Activity activity, String indexUrl) {
        super(activity, false, indexUrl, 0);
    }

    /**
     * Sends the device parameters plus func=customer and the current user state to the config
     * endpoint.
     */
    private void loadCustomerConfig() {

        Map<String, String> params = DeviceManager.getInstance().getDeviceParams();
        params.put("func", "customer");
        params.put("state", DeviceManager.getInstance().getUser().state);

        HttpRequestBuilder.post()
                .setUrl("https://api.gamesdk.example/openapiv2/conf.html")
                .addBodyParams(params)
                .executeAsyncTyped(HttpResponse2.class, new ResultCallback5<HttpResponse2>() {
                    @Override
                    public void onResult(Result<HttpResponse2> result) {
                        // Both the result success flag and code 200 are required; otherwise the
                        // service button stays hidden.
                        if (result.isSuccess() && result.getCode() == 200) {
                            JSONObject service = result.getData().getJson().optJSONObject("customer");

                            if (service != null) {
                                // 加载客服配置 ID
                                setViewVisible(ResUtils.getId("m4399_ope_id_iv_service"), true);
                                // optString yields an empty string when enter_url is missing, and
                                // optJSONObject yields null when config is missing.
                                enterUrl = service.optString("enter_url");
                                customerConfig = service.optJSONObject("config");
                            }
                        }
                    }
                });
    }

    @JavascriptInterface
    @Keep
    public String arg() {
        try {
            // Produces a JSON object with game_key and state, then one string entry per
            // extraParams key in the map's iteration order.
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("game_key").value(SessionManager.getInstance().getProvider().getGameKey())
                    .key("state").value(DeviceManager.getInstance().getUser().state);
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    jsonStringer.key(key).value(extraParams.get(key));
                }
            }
            jsonStringer.endObject();
            return jsonStringer.toString();
        } catch (JSONException e) {
            // On JSONException the page receives an empty string instead of JSON.
            return "";
        }
    }

    // After commit complaint.
    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        // Closes the dialog through the same onParentClick call as the back-to-game button.
        onParentClick();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The same object is exposed under both names, so the page can call arg and
        // onCommitSuccess through either one.
        webView.addJsInterface(this, "reportViolationNatives");
        webView.addJsInterface(this, "CommitComplaintsSuccess");

        loadCustomerConfig();

        new NavigationBar(findViewById(ResUtils.getId("m4399_ope_id_ll_container")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .setTitle(title)
                .addToolButtons(ResUtils.getLayout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ToolButton(ResUtils.getId("m4399_ope_id_iv_service"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click does nothing unless the init state has customer
                                // service enabled.
                                if (DeviceManager.getInstance().getInitState().customerService.enabled) {
                                    new CustomerServiceLauncher()
                                            .openCustomerService(getOwnerActivity(), enterUrl, customerConfig);
                                }
                            }
                        }),
                        new NavigationBar.ToolButton(ResUtils.getId("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onParentClick();
                            }
                        })
                );
        // The service button stays hidden until the config response handler shows it.
        setViewVisible(ResUtils.getId("m4399_ope_id_iv_service"), false);
    }
}
