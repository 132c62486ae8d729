// Stand-in for the host platform's CacheBuilder.
package bof.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheBuilder
{
    private static final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<String, Cache<?, ?>>();

    /**
     * The cache of this name, made on first request.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name)
    {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Cache<Object, Object>());
    }

    /**
     * Empties every cache, e.g. after the repository was restored.
     */
    public void clearAll()
    {
        for (Cache<?, ?> cache : caches.values())
            cache.clear();
    }
}
