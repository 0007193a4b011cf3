/*
 * Hosts a translucent web page and exposes a getClient call to its JavaScript as
 * clientNegotiation. The call returns a JSON description of the client: platform, device model, OS
 * release, SDK name and version, the game's clientId and a foreign-user flag.
 */
package cn.m4399.operate.addiction.anti;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.operate.ui.TranslucentBaseFragment;
import cn.m4399.operate.provider.DeviceManager;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends TranslucentBaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered before the base class's onViewCreated runs.
        webView.addJsInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {
        @JavascriptInterface
        public String getClient() {
            JSONStringer json = new JSONStringer();
            try {
                return json.object()
                        .key("platform").value("Android")
                        .key("model").value(Build.MODEL)
                        .key("version").value(Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(DeviceManager.getVersion())
                        .key("appId").value(DeviceManager.getInstance().getInitState().gameConfig.clientId)
                        .key("appVersion").value("Android")
                        .key("supportForeignUser").value(true)
                        .endObject()
                        .toString();
            } catch (JSONException ignore) {
                ignore.printStackTrace();
            }
            // Reached only when building the JSON throws, so the page then gets an empty object.
            return "{}";
        }
    }
}
