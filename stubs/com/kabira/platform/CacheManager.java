// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named caches of managed classes; there is one store and nothing is cached.
 */
public final class CacheManager {
    private static final Map<String, Cache> s_caches = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    /**
     * Gets the named cache, creating it if needed.
     * @param name the cache name
     * @return the cache
     */
    public static Cache getOrCreateCache(String name) {
        return s_caches.computeIfAbsent(name, n -> new Cache());
    }

    /**
     * A named cache (settings are accepted and change nothing).
     */
    public static final class Cache {
        private Cache() {
        }

        /**
         * Sets the share of memory the cache may use.
         * @param percent the percentage
         */
        public void setSizePercent(int percent) {
        }

        /**
         * Adds a managed class to the cache.
         * @param cls the class
         */
        public void addClass(Class<?> cls) {
        }
    }

    /**
     * Flushes objects from the cache.
     */
    public static final class CacheFlusher {
        private CacheFlusher() {
        }

        /**
         * Flushes an object; nothing is cached, so this has no effect.
         * @param obj a managed object
         */
        public static void flush(Object obj) {
        }
    }
}
