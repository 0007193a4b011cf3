/*
 * Hosts a translucent web page and exposes a getUser call to its JavaScript under the name
 * operateSDK. The call returns the current user's uid and access token and the game's clientId as
 * a JSON string.
 */
package cn.m4399.operate.addiction.anti;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.webkit.JavascriptInterface;

import app.operate.ui.TranslucentBaseFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends TranslucentBaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered before the base class's onViewCreated runs.
        webView.addJsInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class BBSJsInterface {
        @JavascriptInterface
        public String getUser() {
            UserModel u = DeviceManager.getInstance().getUser();
            String json = "";
            try {
                json = new JSONStringer().object()
                        .key("uid").value(u.uid)
                        .key("accessToken").value(u.accessToken)
                        .key("clientId").value(DeviceManager.getInstance().getInitState().gameConfig.clientId)
                        .endObject().toString();
            } catch (JSONException ignore) {
                // On a JSON error the page receives an empty string.
                ignore.printStackTrace();
            }
            return json;
        }
    }
}
