/*
 * Keeps a handle-keyed cache in step with a list of native handles. MergeValues adds an object for
 * each new handle, built through the type's public constructor that takes one long, then drops
 * every cached entry whose handle is no longer in the list.
 */
package garmevia.gs1lib.common.helpers;

import garmevia.gs1lib.common.NativeObjectBase;

import java.util.ArrayList;
import java.util.Collection;

public final class BuildHelper
{
    public static <T extends NativeObjectBase> void MergeValues(long[] values, NativeObjectCache<T> cache, Class<T> type) throws Exception
    {
        for (long current : values)
        {
            T cached = cache.Get(current);

            if (cached == null)
            {
                // A type without a public constructor taking one long makes this reflective call
                // throw, and the remaining handles are not merged.
                cache.Add(current, type.getConstructor(long.class).newInstance(current));
            }
        }

        // Stale keys are gathered first, because removing them while iterating the live key set
        // would throw ConcurrentModificationException. An empty values array marks every key stale
        // and so empties the cache.
        Collection<Long> removedList = new ArrayList<Long>();

        for (Long key : cache.GetKeys())
        {
            boolean isStale = true;

            for (long current : values)
            {
                if (key == current)
                {
                    isStale = false;
                    break;
                }
            }

            if (isStale)
            {
                removedList.add(key);
            }
        }

        for (Long key : removedList)
        {
            cache.Remove(key);
        }
    }
}
