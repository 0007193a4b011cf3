/*
 * Single-method callback taking an order id, order number, chain and JSON data.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface ResultCallback {
    void onFinished(String orderId, String orderNo, Chain chain, JSONObject data);
}
