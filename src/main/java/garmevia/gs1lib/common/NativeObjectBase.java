package garmevia.gs1lib.common;

public abstract class NativeObjectBase
{
  /**
   * Pointer to C++ object
   */
  private long _nativeObject;

  public NativeObjectBase(long nativeObject)
  {
    // A zero pointer is rejected, so every instance holds a non-zero native pointer.
    if (nativeObject == 0L)
    {
      throw new IllegalArgumentException("nativeObject pointing to NULL");
    }
    _nativeObject = nativeObject;
  }

  /**
   * Will be called by the garbage collector whenever this object is collected
   */
  @Override
  protected void finalize() throws Exception
  {
    this.NativeObjectDispose();
  }

  /**
   * Subclasses must override this to free their native object; this base version only throws.
   */
  protected void NativeObjectDispose() throws Exception
  {
    throw new Exception("Missing NativeObjectDispose");
  }

  public long GetNativeObject()
  {
    return _nativeObject;
  }

  public void Build() throws Exception
  {
    //Should be implemented in child classes
  }
}
