/*
 * Maps data separators to native integer codes, including -1 for an unknown separator, and
 * supports reverse lookup through a static SparseArray.
 */
package garmevia.gs1lib.common.dataelements;

import android.util.SparseArray;

public enum Separator
{
    UnknownSeparator(-1),
    None(0),
    Fnc1(1),
    Gs(2);

    private int _value;
    private static SparseArray<Separator> _cache = new SparseArray<Separator>();

    static
    {
        for (Separator separator : Separator.values())
        {
            _cache.put(separator.GetValue(), separator);
        }
    }

    Separator(int value)
    {
        _value = value;
    }

    /**
     * The Integer is unboxed for the lookup, so a null argument throws NullPointerException; an
     * unlisted code returns null.
     */
    public static Separator FromValue(Integer value)
    {
        return _cache.get(value);
    }

    public int GetValue()
    {
        return _value;
    }
}
