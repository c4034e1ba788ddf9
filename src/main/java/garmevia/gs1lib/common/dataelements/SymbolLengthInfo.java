/*
 * Wraps a symbol type's native length rules, answering each question with a native call;
 * Symbol.GetLengthInfo creates the instances.
 */
package garmevia.gs1lib.common.dataelements;

import garmevia.gs1lib.common.CommonBase;

public final class SymbolLengthInfo extends CommonBase
{
    public SymbolLengthInfo(long nativeObject)
    {
        super(nativeObject);
    }

    public int GetMaxLength()
    {
        return  Native.GetMaxLength(GetNativeObject());
    }

    public boolean IsFixedLength()
    {
        return Native.IsFixedLength(GetNativeObject());
    }

    /**
     * The single-element array acts as an out parameter for the native call. It starts at -1, so
     * Maximum reports -1 unless the native side writes a value; both results come back together in
     * one object.
     */
    public DoesHaveAlphanumericMaximumResult DoesHaveAlphanumericMaximum()
    {
        int[] maximum = { -1 };
        boolean maximumResult = Native.DoesHaveAlphanumericMaximum(GetNativeObject(), maximum);
        return new DoesHaveAlphanumericMaximumResult(maximumResult, maximum[0]);
    }

    protected void NativeObjectDispose()
    {
        Native.Dispose(GetNativeObject());
    }

    private static class Native
    {
        private static native int GetMaxLength(long lengthInfo);
        private static native boolean IsFixedLength(long lengthInfo);
        private static native boolean DoesHaveAlphanumericMaximum(long lengthInfo, int[] maximum);
        private static native void Dispose(long lengthInfo);
    }

    /**
     * A non-static inner class, so each result keeps a reference to the SymbolLengthInfo that
     * produced it; its constructor is package-private.
     */
    public class DoesHaveAlphanumericMaximumResult
    {
        private boolean _doesHaveAlphanumericMaximum;
        private int _maximum;

        DoesHaveAlphanumericMaximumResult(boolean doesHaveAlphanumericMaximum, int maximum)
        {
            _doesHaveAlphanumericMaximum = doesHaveAlphanumericMaximum;
            _maximum = maximum;
        }

        public boolean DoesHaveAlphanumericMaximum()
        {
            return _doesHaveAlphanumericMaximum;
        }

        public  int Maximum()
        {
            return _maximum;
        }
    }
}
