/*
 * Keeps two process-wide, name-keyed tables in static ConcurrentHashMaps: services of type
 * JsonCallback2 and listeners of type Chain. The register methods fill them and the getters read
 * them from any thread.
 */
package cn.m4399.operate;

import java.util.concurrent.ConcurrentHashMap;

public class ComponentRegistry {

    private static ConcurrentHashMap<String, JsonCallback2> services =
            new ConcurrentHashMap<>(16);
    private static ConcurrentHashMap<String, Chain> listeners = new ConcurrentHashMap<>();

    /**
     * A null name or a null listener is ignored and nothing is stored.
     */
    public static void registerListener(String who, Chain listener) {
        if (who != null && listener != null) {
            listeners.put(who, listener);
        }
    }

    public static void registerService(String who, JsonCallback2 service) {
        services.put(who, service);
    }

    public static boolean isNotRegistered(String who) {
        return !services.containsKey(who);
    }

    public static void unregisterService(String who) {
        services.remove(who);
    }

    public static JsonCallback2 getService(String who) {
        return services.get(who);
    }

    /**
     * A null name yields a fresh Chain(0), while a non-null name that was never registered yields
     * null.
     */
    public static Chain getListener(String who) {
        if (who != null) {
            return listeners.get(who);
        }

        return new Chain(0);
    }
}
