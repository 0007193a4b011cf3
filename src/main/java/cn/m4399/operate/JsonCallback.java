/*
 * Callback that receives a JSON object together with its key.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonCallback {
    void onJson(String key, JSONObject json);
}
