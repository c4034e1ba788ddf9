/*
 * Wraps a native parser built over a DataReader's handle. Parse asks native code for a symbol of
 * the given type, and disposing the parser frees its native object.
 */
package garmevia.gs1lib.parser;

import garmevia.gs1lib.common.dataelements.Symbol;
import garmevia.gs1lib.common.dataelements.SymbolType;

public final class Parser extends ParserBase
{
    private static class Native
    {
        private static native long Create(long dataReader);
        private static native void Dispose(long parser);
        private static native long Parse(long parser, int symbolType);
    }

    public Parser(DataReader dataReader)
    {
        super(Native.Create(dataReader.GetNativeObject()));
    }

    @Override
    protected void NativeObjectDispose()
    {
        Native.Dispose(GetNativeObject());
    }

    public Symbol Parse(SymbolType symbolType) throws Exception
    {
        long symbol = Native.Parse(GetNativeObject(), symbolType.GetValue());

        // Native code returns zero when there is no symbol, which is mapped to null.
        return (symbol != 0L) ? new Symbol(symbol) : null;
    }
}
