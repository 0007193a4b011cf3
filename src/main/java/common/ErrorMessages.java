package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages by key, filled in a chain: the network error codes' messages of
 * support.network.Response.
 */
public class ErrorMessages<K, V> {
    private final Map<K, V> messages = new HashMap<>();

    public ErrorMessages<K, V> put(K key, V message) {
        // A second put for the same key replaces the message.
        messages.put(key, message);
        return this;
    }

    public V get(K key) {
        // The result is null for a key that was never put.
        return messages.get(key);
    }

    public Map<K, V> asMap() {
        // This is the live map, so changes made through it show up in get.
        return messages;
    }
}
