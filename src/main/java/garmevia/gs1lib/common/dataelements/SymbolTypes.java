/*
 * Holds a set of SymbolType values backed by an EnumSet, each type at most once, and can be built
 * from native integer codes.
 */
package garmevia.gs1lib.common.dataelements;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

public class SymbolTypes
{
    private EnumSet<SymbolType> _set;

    public SymbolTypes()
    {
        _set = EnumSet.noneOf(SymbolType.class);
    }

    public  SymbolTypes(Collection<SymbolType> types) { _set = EnumSet.copyOf(types);}

    public void Add(SymbolType type) { _set.add(type); }

    public Iterator<SymbolType> GetIterator()
    {
        return _set.iterator();
    }

    public int GetSize()
    {
        return _set.size();
    }

    /**
     * Each id goes through SymbolType.FromValue, and duplicate ids collapse into one entry. An
     * unlisted id yields null, which EnumSet.add rejects with a NullPointerException.
     */
    public static SymbolTypes FromValues(int[] ids)
    {
        SymbolTypes result = new SymbolTypes();

        for (int id : ids)
        {
            result.Add(SymbolType.FromValue(id));
        }

        return result;
    }
}
