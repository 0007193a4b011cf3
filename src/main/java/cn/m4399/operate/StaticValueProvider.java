/*
 * Signer whose secret is the string given at construction. It supplies null as signing input and
 * an empty parameter object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class StaticValueProvider extends Signer {
    private final String value;

    public StaticValueProvider(String value) {
        this.value = value;
    }

    @Override
    public String getSecret() {
        return value;
    }

    @Override
    protected String prepareInput(String timestamp) {
        return null;
    }

    @Override
    public JSONObject buildParams() {
        return new JSONObject();
    }
}
