/*
 * Maps native handles, held as long values, to wrapper objects in a HashMap. It lets callers reuse
 * one wrapper per handle and look up several handles at once. Keys are boxed as Long, so a handle
 * of zero is an ordinary key.
 */
package garmevia.gs1lib.common.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class NativeObjectCache<T>
{
    //---------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------
    private Map<Long, T> _cache;

    //---------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------
    public NativeObjectCache()
    {
        _cache = new HashMap<Long, T>();
    }

    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------
    public T Get(long handle)
    {
        return _cache.get(handle);
    }

    public void Add(long handle, T value)
    {
        // Adding an existing handle replaces its value rather than keeping both.
        _cache.put(handle, value);
    }

    public void Remove(long handle)
    {
        _cache.remove(handle);
    }

    public Collection<T> GetValues(long[] keys)
    {
        Collection<T> collection = new ArrayList<T>();

        for (long current : keys)
        {
            // A handle with no entry adds null here, so the result always has one element per key,
            // in key order; for example, keys {5, 9} with only 5 cached give [value5, null].
            collection.add(Get(current));
        }

        return collection;
    }

    public Set<Long> GetKeys()
    {
        // This is the map's live key view, so removals through it change the cache, and changing
        // the cache while iterating it fails.
        return _cache.keySet();
    }

    public int GetSize()
    {
        return _cache.size();
    }
}
