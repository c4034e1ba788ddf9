/*
 * Wraps a native data reader created from a reader type code and a phrase, or adopted from an
 * existing handle.
 */
package garmevia.gs1lib.parser;

public final class DataReader extends ParserBase
{
    private static class Native
    {
        private static native long Create(int dataReaderType, String phrase);
        private static native boolean StartsWithFnc1(long dataReader);
    }

    public DataReader(DataReaderType type, String phrase)
    {
        super(Native.Create(type.GetValue(), phrase));
    }

    public DataReader(long handle)
    {
        super(handle);
    }

    public boolean StartsWithFnc1()
    {
        return Native.StartsWithFnc1(GetNativeObject());
    }

    /**
     * Disposal makes no native call for this class.
     */
    @Override
    protected void NativeObjectDispose()
    {
    }
}
