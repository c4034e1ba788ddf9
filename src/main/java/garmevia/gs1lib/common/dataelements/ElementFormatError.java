/*
 * Holds one format error reported for an element: the position where it occurred and its type.
 * Both are set at construction and only read afterwards.
 */
package garmevia.gs1lib.common.dataelements;

public final class ElementFormatError
{
  private int _position;
  private ElementFormatErrorType _elementFormatErrorType;

  public ElementFormatError(int position, ElementFormatErrorType elementFormatErrorType)
  {
    _position = position;
    _elementFormatErrorType = elementFormatErrorType;
  }

  public int GetPosition()
  {
    return _position;
  }

  public ElementFormatErrorType GetElementFormatErrorType()
  {
    return _elementFormatErrorType;
  }
}
