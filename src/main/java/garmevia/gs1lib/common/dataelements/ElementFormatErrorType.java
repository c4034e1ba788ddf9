/*
 * Lists the format error kinds together with the integer codes the native side uses, and maps a
 * code back to its constant through a lookup table that is filled once when the enum is
 * initialised.
 */
package garmevia.gs1lib.common.dataelements;

import android.util.SparseArray;

public enum ElementFormatErrorType
{
  AlphanumericCharInsteadOfNumeric(1),
  CharachterNotPartOfIsoIec646_82(2),
  CharachterNotPartOfIsoIec646_39(3);

  private static SparseArray<ElementFormatErrorType> _cache = new SparseArray<ElementFormatErrorType>();

  static
  {
    for (ElementFormatErrorType type : ElementFormatErrorType.values())
    {
      _cache.put(type._value, type);
    }
  }

  private int _value;

  ElementFormatErrorType(int value)
  {
    _value = value;
  }

  /**
   * An unknown code gives null. A null Integer throws when it is unboxed for the lookup.
   */
  public static ElementFormatErrorType FromValue(Integer value)
  {
    return _cache.get(value);
  }

  public int GetValue()
  {
    return (_value);
  }
}
