/*
 * Wraps a native package of barcode symbols and keeps a cache of Symbol wrappers keyed by native
 * pointer, so repeated lookups of one native symbol reuse a single Java object. Each method that
 * creates, adds or removes symbols calls the native layer first and changes the cache only after
 * the native side reports success. Building from an existing native pointer calls Build, which
 * wraps the package's current symbols at once. GetElements then walks the chain of every listed
 * symbol to gather its elements.
 */
package garmevia.gs1lib.common.dataelements;

import garmevia.gs1lib.common.CommonBase;
import garmevia.gs1lib.common.helpers.BuildHelper;
import garmevia.gs1lib.common.helpers.NativeObjectCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Package extends CommonBase
{
    /**
     * Maps native symbol pointers to their wrappers. GetSymbolByPointer reads only this cache and
     * never queries the native package.
     */
    private NativeObjectCache<Symbol> _symbolCache;

    /**
     * Creates a fresh native package for the environment code. The cache starts empty and stays
     * empty until symbols are created, added or listed.
     */
    public Package(EnvironmentType environmentType)
    {
        super(Native.Create(environmentType.GetValue()));

        _symbolCache = new NativeObjectCache<Symbol>();
    }

    /**
     * Adopts an existing native package and, through Build, wraps its current symbols immediately;
     * an exception from a Symbol constructor propagates out of this constructor.
     */
    public Package(long nativeObject) throws Exception
    {
        super(nativeObject);

        _symbolCache = new NativeObjectCache<Symbol>();

        Build();
    }

    public EnvironmentType GetEnvironmentType()
    {
        return EnvironmentType.FromValue(Native.GetEnvironmentType(GetNativeObject()));
    }

    public int GetCount()
    {
        return Native.GetCount(GetNativeObject());
    }

    /**
     * A native result of 0 means there is no symbol at that position, and the method returns null.
     * Otherwise it reuses the cached wrapper or creates and caches a new one, so two calls for the
     * same pointer return the same object.
     */
    public Symbol GetSymbolByPosition(int position) throws Exception
    {
        Symbol symbol = null;
        long nativeObject = Native.GetSymbolByPosition(GetNativeObject(), position);

        if (nativeObject != 0)
        {
            symbol = _symbolCache.Get(nativeObject);

            if (symbol == null)
            {
                symbol = new Symbol(nativeObject);
                _symbolCache.Add(nativeObject, symbol);
            }
        }

        return symbol;
    }

    public Symbol GetSymbolByPointer(long pointer)
    {
        return _symbolCache.Get(pointer);
    }

    /**
     * Creates the symbol inside the native package and caches its wrapper; returns null when the
     * native call returns 0.
     */
    public Symbol CreateSymbol(SymbolType symbolType, boolean containsLeadingFnc1) throws Exception
    {
        Symbol symbol = null;
        long nativeObject = Native.CreateSymbol(GetNativeObject(), symbolType.GetValue(), containsLeadingFnc1);

        if (nativeObject != 0)
        {
            symbol = new Symbol(nativeObject);
            _symbolCache.Add(nativeObject, symbol);
        }

        return symbol;
    }

    /**
     * The wrapper is cached only when the native package accepts the symbol, keyed by that
     * symbol's own native pointer.
     */
    public boolean AddSymbol(Symbol symbol) throws Exception
    {
        boolean result = Native.AddSymbol(GetNativeObject(), symbol.GetNativeObject());

        if (result)
        {
            _symbolCache.Add(symbol.GetNativeObject(), symbol);
        }

        return result;
    }

    /**
     * Fetches the current pointer list from the native side, reconciles the cache with it, then
     * returns the cached wrappers for exactly those pointers.
     */
    public Collection<Symbol> GetAllSymbols() throws Exception
    {
        long[] nativeObjects = Native.GetAllSymbols(GetNativeObject());
        UpdateCache(nativeObjects);

        return _symbolCache.GetValues(nativeObjects);
    }

    /**
     * The wrapper leaves the cache only if the native removal succeeds.
     */
    public boolean RemoveSymbol(Symbol symbol)
    {
        boolean result = Native.RemoveSymbol(GetNativeObject(), symbol.GetNativeObject());

        if (result)
        {
            _symbolCache.Remove(symbol.GetNativeObject());
        }

        return result;
    }

    public void Build() throws Exception
    {
        GetAllSymbols();
    }

    /**
     * Keyed by each element's native pointer, so an element reached twice collapses into one
     * entry; a package with no symbols gives an empty map.
     */
    public Map<Long, Element> GetElements() throws Exception
    {
        Map<Long, Element> elements = new HashMap<Long, Element>();

        Collection<Symbol> symbols = GetAllSymbols();
        Iterator<Symbol> symbolIterator = symbols.iterator();

        while (symbolIterator.hasNext())
        {
            Symbol symbol = symbolIterator.next();

            Collection<Element> elementList = symbol.GetChain().GetAllElements();
            Iterator<Element> elementIterator = elementList.iterator();

            while (elementIterator.hasNext())
            {
                Element element = elementIterator.next();
                elements.put(element.GetNativeObject(), element);
            }
        }

        return elements;
    }

    protected void NativeObjectDispose()
    {
        Native.Dispose(GetNativeObject());
    }

    /**
     * An empty cache is filled by wrapping every pointer in a new Symbol; a non-empty cache is
     * instead reconciled with the pointer list by BuildHelper.MergeValues.
     */
    private void UpdateCache(long[] nativeObjects) throws Exception {
        if (_symbolCache.GetSize() <= 0)
        {
            for (long nativeObject : nativeObjects)
            {
                Symbol symbol = new Symbol(nativeObject);
                _symbolCache.Add(nativeObject, symbol);
            }
        }
        else
        {
            BuildHelper.MergeValues(nativeObjects, _symbolCache, Symbol.class);
        }
    }

    private static class Native
    {
        private static native long Create(int environmentType);
        private static native int GetEnvironmentType(long packageObject);
        private static native int GetCount(long packageObject);
        private static native long GetSymbolByPosition(long packageObject, int position);
        private static native long CreateSymbol(long packageObject, int symbolType, boolean containsLeadingFnc1);
        private static native boolean AddSymbol(long packageObject, long symbol);
        private static native long[] GetAllSymbols(long packageObject);
        private static native boolean RemoveSymbol(long packageObject, long symbol);
        private static native void Dispose(long packageObject);
    }
}
