/*
 * Loads the native parser library before any subclass calls native methods.
 */
package garmevia.gs1lib.parser;

import garmevia.gs1lib.common.NativeObjectBase;

public abstract class ParserBase extends NativeObjectBase
{
    static
    {
        System.loadLibrary("GS1Lib-Parser");
    }

    public ParserBase(long handle)
    {
        super(handle);
    }
}
