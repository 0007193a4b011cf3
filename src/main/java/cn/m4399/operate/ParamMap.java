package cn.m4399.operate;

import java.util.HashMap;

/**
 * A map of request or report parameters that is filled in a chain.
 */
public class ParamMap<K, V> extends HashMap<K, V> {
    public ParamMap<K, V> with(K key, V value) {
        // put replaces any earlier value for the same key. add and append make the same call.
        put(key, value);
        return this;
    }

    public ParamMap<K, V> add(K key, V value) {
        return with(key, value);
    }

    public ParamMap<K, V> append(K key, V value) {
        return with(key, value);
    }
}
