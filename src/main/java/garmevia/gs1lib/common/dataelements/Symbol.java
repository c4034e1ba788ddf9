/*
 * Wraps a native symbol together with the Chain of data elements it holds. Both constructors call
 * Build, which wraps the native chain pointer in a Chain, so element methods can delegate to that
 * Chain without a null check. Count, type, AI list and GS1 conformance are read from the native
 * object on each call rather than stored. Static helpers answer questions about a symbol type
 * without needing an instance.
 */
package garmevia.gs1lib.common.dataelements;

import garmevia.gs1lib.common.CommonBase;

import java.util.Collection;

public final class Symbol extends CommonBase
{
    /**
     * Set by Build and replaced by each later Build call; all element methods go through it.
     */
    private Chain _chain;

    /**
     * Creates a new native symbol of the given type, then builds its chain.
     */
    public Symbol(SymbolType symbolType, boolean containsLeadingFnc1) throws Exception
    {
        super(Native.Create(symbolType.GetValue(), containsLeadingFnc1));

        Build();
    }

    public Symbol(long nativeObject) throws Exception
    {
        super(nativeObject);

        Build();
    }

    public int GetCount()
    {
        return Native.GetCount(GetNativeObject());
    }

    public boolean ContainsLeadingFnc1()
    {
        return Native.ContainsLeadingFnc1(GetNativeObject());
    }

    /**
     * Returns null when the native type code has no SymbolType constant.
     */
    public SymbolType GetType()
    {
        return SymbolType.FromValue(Native.GetType(GetNativeObject()));
    }

    public Chain GetChain()
    {
        return  _chain;
    }

    public int[] GetAiList()
    {
        return Native.GetAiList(GetNativeObject());
    }

    public Element GetElementByPosition(int position) throws Exception
    {
        return GetChain().GetElementByPosition(position);
    }

    public Element GetElementByPointer(long pointer) throws Exception
    {
        return GetChain().GetElementByPointer(pointer);
    }

    public boolean IsGS1Standard()
    {
        return Native.IsGS1Standard(GetNativeObject());
    }

    public static boolean IsSymbolGS1Standard(SymbolType symbolType)
    {
        return Native.IsSymbolGS1StandardBySymbolType(symbolType.GetValue());
    }

    /**
     * Returns null when the native layer gives pointer 0 for the type; otherwise it returns a new
     * SymbolLengthInfo around that pointer.
     */
    public static SymbolLengthInfo GetLengthInfo(SymbolType symbolType)
    {
        long nativeObject = Native.GetLengthInfo(symbolType.GetValue());
        return nativeObject != 0 ? new SymbolLengthInfo(nativeObject) : null;
    }

    public Element CreateElement(int ai, String data, Separator separator) throws Exception
    {
        return GetChain().CreateElement(ai, data, separator);
    }

    /**
     * Same as the three-argument form called with Separator.None.
     */
    public Element CreateElement(int ai, String data) throws Exception
    {
        return CreateElement(ai, data, Separator.None);
    }

    public boolean AddElement(Element element) throws Exception
    {
        return GetChain().AddElement(element);
    }

    public boolean RemoveElement(Element element) throws Exception
    {
        return GetChain().RemoveElement(element);
    }

    public Collection<Element> GetElementsByAi(int ai) throws Exception
    {
        return GetChain().GetElementsByAi(ai);
    }

    public Collection<Element> GetAllElements() throws Exception
    {
        return GetChain().GetAllElements();
    }

    /**
     * Each call wraps the native chain pointer in a fresh Chain and replaces the previous one.
     */
    public void Build() throws Exception
    {
        _chain = new Chain(Native.GetChain(GetNativeObject()));
    }

    protected void NativeObjectDispose()
    {
        Native.Dispose(GetNativeObject());
    }
    private static class Native
    {
        public static native long Create(int symbolType, boolean containsLeadingFnc1);
        public static native int GetCount(long symbol);
        public static native boolean ContainsLeadingFnc1(long symbol);
        public static native int GetType(long symbol);
        public static native long GetChain(long symbol);
        public static native int[] GetAiList(long symbol);
        public static native boolean IsGS1Standard(long symbol);
        public static native boolean IsSymbolGS1StandardBySymbolType(int symbolType);
        public static native long GetLengthInfo(int symbolType);
        public static native boolean AddElement(long chain, long element);
        public static native long[] GetElementsByAi(long chain, int ai);
        public static native long CreateElement(long chain, int ai, String data, int separator);
        public static native boolean RemoveElement(long chain, long element);
        public static native long GetElementByAt(long chain, int at);
        public static native void Dispose(long symbol);
    }
}
