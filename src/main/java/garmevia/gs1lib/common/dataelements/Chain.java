/*
 * Wraps a native chain of data elements and keeps a cache that maps native element pointers to
 * Element wrappers, so repeated lookups of the same pointer return the same Java object. Reads
 * such as GetAllElements and GetElementsByAi fetch pointer arrays from the native side, bring the
 * cache up to date through UpdateCache, then map those pointers back to wrappers. Add, create and
 * remove calls change the native chain first and touch the cache only when that step succeeds. The
 * native chain is released through Dispose when the base class finalizer calls
 * NativeObjectDispose.
 */
package garmevia.gs1lib.common.dataelements;

import garmevia.gs1lib.common.CommonBase;
import garmevia.gs1lib.common.helpers.BuildHelper;
import garmevia.gs1lib.common.helpers.NativeObjectCache;

import java.util.Collection;

public final class Chain extends CommonBase
{
  /**
   * Keyed by native element pointer; holds the wrappers this chain has handed out or loaded.
   */
  private NativeObjectCache<Element> _elementCache;

  public Chain()
  {
    super(Native.Create());

    _elementCache = new NativeObjectCache<Element>();
  }

  /**
   * Wraps an existing native chain and fills the cache with wrappers for all its elements straight
   * away; the base constructor rejects a zero pointer before that happens.
   */
  public Chain(long nativeObject) throws Exception
  {
    super(nativeObject);

    _elementCache = new NativeObjectCache<Element>();

    LoadAllElements();
  }

  public int GetCount()
  {
    return Native.GetCount(GetNativeObject());
  }

  public int[] GetAiList()
  {
    return Native.GetAiList(GetNativeObject());
  }

  public Element GetElementByPosition(int position) throws Exception
  {
    // A zero pointer means there is no element at that position, and the method returns null.
    // Otherwise the cached wrapper is reused, or a new one is made and cached.
    long nativeElement = Native.GetElementByPosition(GetNativeObject(), position);
    if (nativeElement != 0)
    {
      Element element = _elementCache.Get(nativeElement);
      if (element == null)
      {
        element = new Element(nativeElement);
        _elementCache.Add(nativeElement, element);
      }
      return element;
    }
    return null;
  }

  /**
   * Looks only in the cache and does not query the native chain.
   */
  public Element GetElementByPointer(long nativeElement)
  {
    return _elementCache.Get(nativeElement);
  }

  public Element CreateElement(int ai, String code) throws Exception
  {
    return CreateElement(ai, code, Separator.None);
  }


  public Element CreateElement(int ai, String code, Separator openingSeparator) throws Exception
  {
    // The separator is passed as its integer value. A zero result returns null and caches nothing.
    long createdElement = Native.CreateElement(GetNativeObject(), ai, code, openingSeparator.GetValue());
    if (createdElement != 0)
    {
      Element element = new Element(createdElement);
      _elementCache.Add(createdElement, element);
      return element;
    }
    return null;
  }

  public boolean AddElement(Element element) throws Exception
  {
    // The wrapper is cached under its own pointer only if the native chain accepted it.
    if (Native.AddElement(GetNativeObject(), element.GetNativeObject()))
    {
      _elementCache.Add(element.GetNativeObject(), element);
      return true;
    }
    return false;
  }

  public Collection<Element> GetElementsByAi(int ai) throws Exception
  {
    long[] nativeElements = Native.GetElementsByAi(GetNativeObject(), ai);
    UpdateCache(nativeElements);
    return _elementCache.GetValues(nativeElements);
  }


  public boolean RemoveElement(Element element) throws Exception
  {
    // The cache entry is dropped only when the native removal reports success.
    boolean result = Native.RemoveElement(GetNativeObject(), element.GetNativeObject());
    if (result)
    {
      _elementCache.Remove(element.GetNativeObject());
    }
    return result;
  }

  public Collection<Element> GetAllElements() throws Exception
  {
    long[] nativeElements = Native.GetAllElements(GetNativeObject());
    UpdateCache(nativeElements);
    return _elementCache.GetValues(nativeElements);
  }

  /**
   * Will be executed by parent class when object is collected by garbage collector
   */
  @Override
  protected void NativeObjectDispose()
  {
    Native.Dispose(GetNativeObject());
  }

  private void LoadAllElements() throws Exception
  {
    long[] nativeElements = Native.GetAllElements(GetNativeObject());
    UpdateCache(nativeElements);
  }

  private void UpdateCache(long[] nativeElements) throws Exception
  {
    // An empty cache is filled directly with one new Element per pointer. Once the cache holds
    // entries, the merge is handed to BuildHelper.MergeValues together with the Element class.
    if (_elementCache.GetSize() <= 0)
    {
      for (long nativeElement : nativeElements)
      {
        Element element = new Element(nativeElement);
        _elementCache.Add(nativeElement, element);
      }
    }
    else
    {
      BuildHelper.MergeValues(nativeElements, _elementCache, Element.class);
    }
  }

  /**
   * Static JNI entry points. Every one except Create takes the chain's native pointer first.
   */
  private static class Native
  {
    public native static long Create();

    public native static boolean AddElement(long nativeObject, long nativeElement);

    public native static long CreateElement(long nativeObject, int ai, String key, int openingSeparator);

    public native static long GetElementByPosition(long nativeObject, int position);

    public native static void Dispose(long nativeObject);

    public native static int[] GetAiList(long nativeObject);

    public native static long[] GetAllElements(long nativeObject);

    public native static int GetCount(long nativeObject);

    public native static long[] GetElementsByAi(long nativeObject, int ai);

    public native static boolean RemoveElement(long nativeObject, long nativeElement);
  }
}
