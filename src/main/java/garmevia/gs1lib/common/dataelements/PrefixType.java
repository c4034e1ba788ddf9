/*
 * Maps prefix kinds to the native integer codes 0 to 2, with a SparseArray filled at class load so
 * that FromValue can turn a code back into a constant.
 */
package garmevia.gs1lib.common.dataelements;

import android.util.SparseArray;

public enum PrefixType
{
    None(0),
    GS1_8_Prefix(1),
    GS1_Prefix(2);

    private int _value;
    private static SparseArray<PrefixType> _cache = new SparseArray<PrefixType>();

    static
    {
        for (PrefixType prefixType : PrefixType.values())
        {
            _cache.put(prefixType.GetValue(), prefixType);
        }
    }

    PrefixType(int value)
    {
        _value = value;
    }

    /**
     * Returns null for any other code.
     */
    public static PrefixType FromValue(int value) {
        return _cache.get(value);
    }

    public int GetValue()
    {
        return  _value;
    }
}
