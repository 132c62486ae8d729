// Stand-in for the host platform's Cache: a named cache shared by every caller of that name.
package bof.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<K, V>
{
    private final Map<K, V> entries = new ConcurrentHashMap<K, V>();

    public V get(K key)
    {
        return entries.get(key);
    }

    public void put(K key, V value)
    {
        entries.put(key, value);
    }

    public void remove(K key)
    {
        entries.remove(key);
    }

    public void clear()
    {
        entries.clear();
    }
}
