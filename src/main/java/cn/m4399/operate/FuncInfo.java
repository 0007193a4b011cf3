/*
 * Holds a name and a func string read from JSON, each empty when its key is missing.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class FuncInfo {
    private String name;
    private String func;

    FuncInfo parse(JSONObject root) {
        // A null root returns a separate FuncInfo with null fields and leaves this one unchanged.
        if (null == root) {
            return new FuncInfo();
        }

        name = root.optString("name", "");
        func = root.optString("func", "");

        return this;
    }

    public String getName() {
        return name;
    }
}
