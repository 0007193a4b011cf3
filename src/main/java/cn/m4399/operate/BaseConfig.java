package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * A login page's settings that go to the server: the extra params sent with the token exchange.
 */
public class BaseConfig {
    /**
     * The map itself is returned, not a copy, so callers add params directly.
     */
    protected final Map<String, String> extraParams = new HashMap<>();

    public Map<String, String> getExtraParams() {
        return extraParams;
    }
}
