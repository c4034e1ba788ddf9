package garmevia.gs1lib.common;

/**
 * Abstract base class of all wrappers that are in GS1Lib-Common.
 * @see NativeObjectBase
 */
public abstract class CommonBase extends NativeObjectBase
{
  /**
   * Loads the native library when the class initializes, before any wrapper's native method runs.
   */
  static
  {
    System.loadLibrary("GS1Lib-Common");
  }

  public CommonBase(long nativeObject)
  {
    super(nativeObject);
  }
}
