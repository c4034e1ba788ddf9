/* Empty stand-in for ZBar's native libraries iconv and zbarjni; the Java replacement of net.sourceforge.zbar does the work. */
