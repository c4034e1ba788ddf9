/*
 * Wraps one native data element, built from an AI and its code or from a full string, and exposes
 * the native checks on it and the parts parsed from it: indicator, length, prefix, checksum,
 * separator, country and currency codes, dates, and the environments and symbols it may be used
 * in. Each getter passes the stored native pointer to a matching static method in the nested
 * Native class and returns the result. Along the way, integer codes become enums, flat int arrays
 * become error objects or calendars, and a zero char becomes null. The native object is created in
 * a static helper before the base constructor runs, and Dispose releases it when the base
 * finalizer runs.
 */
package garmevia.gs1lib.common.dataelements;

import garmevia.gs1lib.common.CommonBase;

import java.util.Calendar;

public final class Element extends CommonBase
{
  /**
   * Same as the three-argument form, with no opening separator.
   */
  public Element(int ai, String code) throws Exception
  {
    super(CreateElement(ai, code, Separator.None));
  }

  public Element(int ai, String code, Separator openingSeparator) throws Exception
  {
    super(CreateElement(ai, code, openingSeparator));
  }

  /**
   * The code goes to the native side as the full string, read according to the given symbol type.
   */
  public Element(SymbolType symbolType, String code) throws Exception
  {
    super(CreateElement(symbolType, code));
  }

  /**
   * Wraps a native element that already exists, as Chain does for the pointers it gets back; the
   * base constructor rejects a zero pointer.
   */
  public Element(long nativeObject) throws Exception
  {
    super(nativeObject);
  }

  public boolean IsIdKey()
  {
    return Native.IsIdKey(GetNativeObject());
  }

  public String GetCode()
  {
    return Native.GetCode(GetNativeObject());
  }

  public boolean ContainsAi()
  {
    return Native.ContainsAi(GetNativeObject());
  }

  public boolean IsAiValid()
  {
    return Native.IsAiValid(GetNativeObject());
  }

  public boolean IsElementRestricted()
  {
    return Native.IsElementRestricted(GetNativeObject());
  }

  public int GetAi()
  {
    return Native.GetAi(GetNativeObject());
  }

  public boolean IsFormatValid()
  {
    return Native.IsFormatValid(GetNativeObject());
  }

  /**
   * This runs before super(), so a null code throws before any native object exists.
   * openingSeparator must be non-null because its value is read.
   */
  private static long CreateElement(int ai, String code, Separator openingSeparator) throws Exception
  {
    if (code == null)
    {
      throw new IllegalArgumentException("code");
    }
    return Native.Create(ai, code, openingSeparator.GetValue());
  }

  /**
   * A null code is rejected here before the native call, as in the other overload.
   */
  private static long CreateElement(SymbolType symbolType, String code) throws Exception
  {
    if (code == null)
    {
      throw new IllegalArgumentException("code");
    }
    return Native.CreateWithoutAi(symbolType.GetValue(), code);
  }

  public ElementFormatError[] GetElementDefinedFormatErrors() throws Exception
  {
    // The native array is flat, with two ints per error: the position first, then the error type
    // code.
    int[] errors = Native.GetElementDefinedFormatErrors(GetNativeObject());
    // An odd length cannot be split into pairs, so it is refused before any error is built.
    if (errors.length % 2 != 0)
    {
      throw new Exception("Invalid array size!");
    }
    int errorCount = errors.length / 2;
    ElementFormatError[] elementFormatErrors = new ElementFormatError[errorCount];
    // For {4, 1, 7, 2}, index 0 reads slots 0 and 1 and gives position 4 with
    // AlphanumericCharInsteadOfNumeric. Index 1 reads slots 2 and 3 and gives position 7 with
    // CharachterNotPartOfIsoIec646_82. A code with no matching constant leaves the type null.
    for (int index = 0; index < errorCount; index++)
    {
      int startIndex = index * 2;
      elementFormatErrors[index] = new ElementFormatError(errors[startIndex], ElementFormatErrorType.FromValue(errors[startIndex + 1]));
    }
    return elementFormatErrors;
  }

  public boolean DefinesIndicator()
  {
    return Native.DefinesIndicator(GetNativeObject());
  }

  public boolean ContainsIndicator()
  {
    return Native.ContainsIndicator(GetNativeObject());
  }

  public boolean IsIndicatorFormatValid()
  {
    return Native.IsIndicatorFormatValid(GetNativeObject());
  }

  public Character GetActualIndicator()
  {
    // The native side returns a zero char when there is no indicator to report; that becomes null,
    // and any other char is boxed.
    char actualIndicator = Native.GetActualIndicator(GetNativeObject());
    return actualIndicator != 0 ? actualIndicator : null;
  }

  public int GetIndicator()
  {
    return Native.GetIndicator(GetNativeObject());
  }

  public boolean ContainsLengthConstraintInfo()
  {
    return Native.ContainsLengthConstraintInfo(GetNativeObject());
  }

  public boolean HasFixLength()
  {
    return Native.HasFixLength(GetNativeObject());
  }

  public int GetActualLength()
  {
    return Native.GetActualLength(GetNativeObject());
  }

  public int GetMinLength()
  {
    return Native.GetMinLength(GetNativeObject());
  }

  public int GetMaxLength()
  {
    return Native.GetMaxLength(GetNativeObject());
  }

  public boolean IsLengthValid()
  {
    return Native.IsLengthValid(GetNativeObject());
  }

  public boolean DefinesPrefix()
  {
    return Native.DefinesPrefix(GetNativeObject());
  }

  public PrefixType GetPrefixType()
  {
    // The native integer is turned into a constant by PrefixType.FromValue.
    return PrefixType.FromValue(Native.GetPrefixType(GetNativeObject()));
  }

  public boolean IsPrefixFormatValid()
  {
    return Native.IsPrefixFormatValid(GetNativeObject());
  }

  public String GetActualPrefix()
  {
    return Native.GetActualPrefix(GetNativeObject());
  }

  public int GetPrefix()
  {
    return Native.GetPrefix(GetNativeObject());
  }

  public boolean DefinesChecksum()
  {
    return Native.DefinesChecksum(GetNativeObject());
  }

  public int GetChecksumPosition()
  {
    return Native.GetChecksumPosition(GetNativeObject());
  }

  public boolean CanComputeChecksum()
  {
    return Native.CanComputeChecksum(GetNativeObject());
  }

  public Character GetActualChecksumCharacter()
  {
    char actualCheckSumCharacter = Native.GetActualChecksumCharacter(GetNativeObject());
    // Same convention as the indicator: a zero char from the native side becomes null.
    return actualCheckSumCharacter != 0 ? actualCheckSumCharacter : null;
  }

  public int ComputeChecksum()
  {
    // Returns the native result as a plain int, unlike GetActualChecksumCharacter, which returns a
    // boxed char or null.
    return Native.ComputeChecksum(GetNativeObject());
  }

  public boolean IsChecksumValid()
  {
    return Native.IsChecksumValid(GetNativeObject());
  }

  public String GetName()
  {
    return Native.GetName(GetNativeObject());
  }

  public String GetFormatDescription()
  {
    return Native.GetFormatDescription(GetNativeObject());
  }

  public boolean DefinesSeparator()
  {
    return Native.DefinesSeparator(GetNativeObject());
  }

  public boolean ContainsSeparator()
  {
    return Native.ContainsSeparator(GetNativeObject());
  }

  public Separator GetSeparator()
  {
    // The native integer is turned into a constant by Separator.FromValue.
    return Separator.FromValue(Native.GetSeparator(GetNativeObject()));
  }

  public boolean DefinesISO3166()
  {
    return Native.DefinesISO3166(GetNativeObject());
  }

  public boolean IsISO3166FormatValid()
  {
    return Native.IsISO3166FormatValid(GetNativeObject());
  }

  public String GetActualISO3166Code(int country)
  {
    // Unlike the other getters, this passes an extra argument, country, through to the native call
    // together with the pointer.
    return Native.GetActualISO3166Code(GetNativeObject(), country);
  }

  public int[] GetISO3166Code()
  {
    return Native.GetISO3166Code(GetNativeObject());
  }

  public boolean DefinesISO4217()
  {
    return Native.DefinesISO4217(GetNativeObject());
  }

  public boolean IsISO4217FormatValid()
  {
    return Native.IsISO4217FormatValid(GetNativeObject());
  }

  public String GetActualISO4217Code()
  {
    return Native.GetActualISO4217Code(GetNativeObject());
  }

  public int GetISO4217Code()
  {
    return Native.GetISO4217Code(GetNativeObject());
  }

  public boolean DefinesDate()
  {
    return Native.DefinesDate(GetNativeObject());
  }

  public boolean DefinesDateTime()
  {
    return Native.DefinesDateTime(GetNativeObject());
  }

  public boolean IsDateFormatValid()
  {
    return Native.IsDateFormatValid(GetNativeObject());
  }

  public boolean IsDateTimeFormatValid()
  {
    return Native.IsDateTimeFormatValid(GetNativeObject());
  }

  public String GetActualDate()
  {
    return Native.GetActualDate(GetNativeObject());
  }

  public String GetActualDateTime()
  {
    return Native.GetActualDateTime(GetNativeObject());
  }

  public Calendar GetDate() throws Exception
  {
    // The array holds year, month and day in that order.
    int[] date = Native.GetDate(GetNativeObject());
    // Any multiple of three passes this check, and only the first three values are read.
    if (date.length % 3 != 0)
    {
      throw new Exception("Invalid array size!");
    }
    Calendar calendar = Calendar.getInstance();
    // clear() removes the current time that getInstance filled in, so hour, minute, second and
    // millisecond are all zero when set is called.
    calendar.clear();
    // The year value is an offset from 1900; the month counts from 0, as Calendar's does.
    calendar.set(date[0] + 1900, date[1], date[2], 0, 0, 0);
    return calendar;
  }

  public Calendar GetDateTime() throws Exception
  {
    // Six values: year offset from 1900, zero-based month, day, hour, minute, second.
    int[] dateTime = Native.GetDateTime(GetNativeObject());
    // Any multiple of six passes, and only the first six values are read.
    if (dateTime.length % 6 != 0)
    {
      throw new Exception("Invalid array size!");
    }
    Calendar calendar = Calendar.getInstance();
    // Clearing first keeps milliseconds at zero, because set does not assign them.
    calendar.clear();
    calendar.set(dateTime[0] + 1900, dateTime[1], dateTime[2], dateTime[3], dateTime[4], dateTime[5]);
    return calendar;
  }

  public boolean UsableInEnvironment(EnvironmentType environmentType)
  {
    return Native.UsableInEnvironment(GetNativeObject(), environmentType.GetValue());
  }

  public boolean UsableInEnvironments(EnvironmentTypes environmentTypes)
  {
    // The set is turned into an int array of type codes by EnvironmentType.ToArray before the
    // native call.
    int[] environmentTypeArray = EnvironmentType.ToArray(environmentTypes);
    return Native.UsableInEnvironments(GetNativeObject(), environmentTypeArray);
  }

  public EnvironmentTypes GetAvailableEnvironments() throws Exception
  {
    // The native side returns type codes, and EnvironmentType.ToSet turns them back into a set.
    int[] environmentTypeArray = Native.GetAvailableEnvironments(GetNativeObject());
    return EnvironmentType.ToSet(environmentTypeArray);
  }

  public boolean UsableInSymbol(SymbolType symbolType)
  {
    return Native.UsableInSymbol(GetNativeObject(), symbolType.GetValue());
  }

  public SymbolTypes GetAvailableSymbols() throws Exception
  {
    int[] symbolTypeArray = Native.GetAvailableSymbols(GetNativeObject());
    // The native symbol codes are converted by SymbolTypes.FromValues.
    return SymbolTypes.FromValues(symbolTypeArray);
  }

  public boolean IsElementGtin()
  {
    return Native.IsElementGtin(GetNativeObject());
  }

  /**
   * Static and takes only an AI number, so it needs no element object.
   */
  public static boolean IsAiIdKey(int ai)
  {
    return Native.IsAiIdKey(ai);
  }

  /**
   * Will be executed by parent class when object is collected by garbage collector
   */
  @Override
  protected void NativeObjectDispose()
  {
    // Frees the native element behind this wrapper; the wrapper must not be used afterwards.
    Native.Dispose(GetNativeObject());
  }

  /**
   * JNI bindings. Every method takes the element's native pointer first, except IsAiIdKey, Create
   * and CreateWithoutAi.
   */
  private static class Native
  {
    private native static boolean IsIdKey(long nativeObject);

    private native static boolean IsAiIdKey(int ai);

    private native static String GetCode(long nativeObject);

    private native static boolean ContainsAi(long nativeObject);

    private native static boolean IsAiValid(long nativeObject);

    private native static boolean IsElementRestricted(long nativeObject);

    private native static int GetAi(long nativeObject);

    private native static boolean IsFormatValid(long nativeObject);

    private native static int[] GetElementDefinedFormatErrors(long nativeObject);


    private native static void Dispose(long nativeObject);

    private native static long Create(int ai, String code, int openingSeparator);

    private native static long CreateWithoutAi(int symbolType, String fullAiString);

    private native static boolean DefinesIndicator(long nativeObject);

    private native static boolean ContainsIndicator(long nativeObject);

    private native static boolean IsIndicatorFormatValid(long nativeObject);

    private native static char GetActualIndicator(long nativeObject);

    private native static int GetIndicator(long nativeObject);

    private native static boolean ContainsLengthConstraintInfo(long nativeObject);

    private native static boolean HasFixLength(long nativeObject);

    private native static int GetActualLength(long nativeObject);

    private native static int GetMinLength(long nativeObject);

    private native static int GetMaxLength(long nativeObject);

    private native static boolean IsLengthValid(long nativeObject);

    private native static boolean DefinesPrefix(long nativeObject);

    private native static int GetPrefixType(long nativeObject);

    private native static boolean IsPrefixFormatValid(long nativeObject);

    private native static String GetActualPrefix(long nativeObject);

    private native static int GetPrefix(long nativeObject);

    private native static boolean DefinesChecksum(long nativeObject);

    private native static int GetChecksumPosition(long nativeObject);

    private native static boolean CanComputeChecksum(long nativeObject);

    private native static char GetActualChecksumCharacter(long nativeObject);

    private native static int ComputeChecksum(long nativeObject);

    private native static boolean IsChecksumValid(long nativeObject);

    private native static String GetName(long nativeObject);

    private native static String GetFormatDescription(long nativeObject);

    private native static boolean DefinesSeparator(long nativeObject);

    private native static boolean ContainsSeparator(long nativeObject);

    private native static int GetSeparator(long nativeObject);

    private native static boolean DefinesISO3166(long nativeObject);

    private native static boolean IsISO3166FormatValid(long nativeObject);

    private native static String GetActualISO3166Code(long nativeObject, int country);

    private native static int[] GetISO3166Code(long nativeObject);

    private native static boolean DefinesISO4217(long nativeObject);

    private native static boolean IsISO4217FormatValid(long nativeObject);

    private native static String GetActualISO4217Code(long nativeObject);

    private native static int GetISO4217Code(long nativeObject);

    private native static boolean DefinesDate(long nativeObject);

    private native static boolean DefinesDateTime(long nativeObject);

    private native static boolean IsDateFormatValid(long nativeObject);

    private native static boolean IsDateTimeFormatValid(long nativeObject);

    private native static String GetActualDate(long nativeObject);

    private native static String GetActualDateTime(long nativeObject);

    private native static int[] GetDate(long nativeObject);

    private native static int[] GetDateTime(long nativeObject);

    private native static boolean UsableInEnvironment(long nativeObject, int environmentType);

    private native static boolean UsableInEnvironments(long nativeObject, int[] environmentTypeArray);

    private native static int[] GetAvailableEnvironments(long nativeObject);

    private native static boolean UsableInSymbol(long nativeObject, int symbolType);

    private native static int[] GetAvailableSymbols(long nativeObject);

    private native static boolean IsElementGtin(long nativeObject);
  }
}
