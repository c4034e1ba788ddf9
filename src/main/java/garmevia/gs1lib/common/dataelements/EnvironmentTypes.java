/*
 * Wraps an EnumSet of EnvironmentType, holding each environment at most once and iterating in
 * declaration order.
 */
package garmevia.gs1lib.common.dataelements;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

public final class EnvironmentTypes
{
    private EnumSet<EnvironmentType> _set;

    public EnvironmentTypes()
    {
        _set = EnumSet.noneOf(EnvironmentType.class);
    }

    public EnvironmentTypes(Collection<EnvironmentType> types)
    {
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet.
        _set = EnumSet.copyOf(types);
    }

    public void Add(EnvironmentType type)
    {
        _set.add(type);
    }

    public Iterator<EnvironmentType> GetIterator()
    {
        return _set.iterator();
    }

    public int GetSize()
    {
        return _set.size();
    }
}
