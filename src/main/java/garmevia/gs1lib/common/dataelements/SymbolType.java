/*
 * Maps barcode symbologies, both GS1 and non-GS1, to the integer codes the native layer uses, and
 * fills a SparseArray at class load for reverse lookup.
 */
package garmevia.gs1lib.common.dataelements;

import android.util.SparseArray;

public enum SymbolType
{
    UnknownSymbol(0),
    EAN8(1),
    EAN13(2),
    UPCA(5),
    UPCE(8),
    ITF14(11),
    GS1_128(12),

    /* Other GS1 codes */
    GS1_DataBar_Omni(13),
    GS1_DataBar_Omni_Stacked(14),
    GS1_DataBar_Expanded(15),
    GS1_DataBar_Expanded_Stacked(16),
    GS1_DataBar_Limited(17),
    GS1_DataBar_Stacked(18),
    GS1_DataBar_Truncated(19),
    GS1_DataMatrix(20),
    GS1_QR(21),
    GS1_Complex(22),

    /* Non-GS1 codes */
    Code128(23),
    DataMatrix(24),
    QR(25),
    Code39(26),
    PDF417(27),

    ComplexSymbol(28);

    private int _value;
    private static SparseArray<SymbolType> _cache = new SparseArray<SymbolType>();

    static
    {
        for (SymbolType symbolType : SymbolType.values())
        {
            _cache.put(symbolType.GetValue(), symbolType);
        }
    }

    SymbolType(int value)
    {
        _value = value;
    }

    /**
     * Unlisted codes such as 3, 4 or 7 return null rather than UnknownSymbol.
     */
    public static SymbolType FromValue(int value) {
        return _cache.get(value);
    }

    public int GetValue()
    {
        return  _value;
    }
}
