/* Stand-in for the host server's cache API (ApiFactoryProvider.getCacheAccessAPI()): an in-memory key/value cache
 * shared by the whole server process. */
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccessAPI {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    /** Keeps the value under the key; a null value removes the key. The cache type names the host's cache
     * region; this server has one process, so every region is the same memory. */
    public void putCache(String key, Object value, int cacheType) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    /** The cached value, or null when nothing is cached under the key. */
    public Object getCache(String key) {
        return cache.get(key);
    }
}
