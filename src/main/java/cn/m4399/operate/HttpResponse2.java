package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A server answer kept as JSON: its "result" object, or the whole body when it has none. Any
 * answer with HTTP status 200 is taken; callers read the server's own code from the Result.
 */
public class HttpResponse2 implements JsonResponse {
    private JSONObject json;

    @Override
    public boolean isSuccess(int code, JSONObject jo) {
        // Only the HTTP status decides success. jo is not read, so a server-side error code still
        // arrives as data.
        return code == 200;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        json = jsonObject;
    }

    /**
     * getJson, json and getData all return the same parsed object.
     */
    public JSONObject getJson() {
        return json;
    }

    public JSONObject json() {
        return json;
    }

    public JSONObject getData() {
        return json;
    }
}
