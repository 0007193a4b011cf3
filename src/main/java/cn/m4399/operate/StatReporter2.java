/*
 * Sends the given parameters as the query string of a GET to a stats endpoint; no callback is
 * attached.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.support.network.HttpRequestBuilder;

public class StatReporter2 {
    public static void report(Map<String, String> params) {
        HttpRequestBuilder.get()
                .setUrl("https://tj.stats.example/8010/o.jpg")
                .addQueryParams(params).fire();
    }
}
