/*
 * Stand-in for the listener type of China Mobile's one-key login SDK, which the first commit keeps
 * in this package (see LoginManager here): it gets the request code and the SDK's JSON answer.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonCallback2 {
    void onResponse(int code, JSONObject json);
}
