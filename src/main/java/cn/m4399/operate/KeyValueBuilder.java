package cn.m4399.operate;

/**
 * A key and its secret value, as the carrier login is configured with.
 */
public class KeyValueBuilder {
    /**
     * Both start empty rather than null.
     */
    private String key = "";
    private String value = "";

    public KeyValueBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
