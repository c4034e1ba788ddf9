/*
 * Assigns each reader type a fixed int code passed to native code. A static SparseArray maps codes
 * back to constants.
 */
package garmevia.gs1lib.parser;

import android.util.SparseArray;

public enum DataReaderType
{
    Default(0),
    HumanDataReader(1),
    Fnc1InsensitiveDataReader(2);

    private int _value;
    private static SparseArray<DataReaderType> _cache;

    private DataReaderType(int value)
    {
        _value = value;
    }

    public int GetValue()
    {
        return _value;
    }

    static
    {
        _cache = new SparseArray<DataReaderType>();

        for (DataReaderType type : values())
        {
            _cache.put(type._value, type);
        }
    }

    /**
     * An unknown code returns null, and a null argument throws NullPointerException when it is
     * unboxed.
     */
    public static DataReaderType FromValue(Integer value)
    {
        return _cache.get(value);
    }
}
