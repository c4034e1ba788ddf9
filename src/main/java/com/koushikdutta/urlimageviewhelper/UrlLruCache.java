package com.koushikdutta.urlimageviewhelper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class UrlLruCache extends LruCache<String, BitmapDrawable> {
    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    public UrlLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Entries are weighed by bitmap bytes, so maxSize acts as a byte budget, not an entry count.
     */
    @Override
    protected int sizeOf(String key, BitmapDrawable drawable) {
        if (drawable == null)
            return 0;
        Bitmap bm = drawable.getBitmap();
        if (bm == null)
            return 0;
        // Row stride times rows, e.g. 400 bytes per row × 100 rows = 40,000; a missing drawable or
        // bitmap weighs 0.
        return bm.getRowBytes() * bm.getHeight();
    }
}
