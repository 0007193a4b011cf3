package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

/**
 * Consumer of a JSON object within a context.
 */
public interface JsonConsumer {
    /**
     * Handles the data.
     *
     * @param context The context
     * @param json    The JSONObject
     */
    void handle(Context context, JSONObject json);
}
