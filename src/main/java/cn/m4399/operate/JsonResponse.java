/*
 * Contract for typed JSON replies: isSuccess judges a reply and parse fills fields from it.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonResponse {
    boolean isSuccess(int code, JSONObject jo);

    void parse(JSONObject jsonObject);
}
