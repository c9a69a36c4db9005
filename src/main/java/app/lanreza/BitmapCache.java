/*
 * An LruCache of bitmaps keyed by string, whose entry size is the bitmap's byte count. The
 * constructor's limit is therefore a byte budget, and the least recently used bitmaps are evicted
 * once it is exceeded.
 */
package app.lanreza;

import android.graphics.Bitmap;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapCache extends LruCache {
    public BitmapCache(int i) {
        super(i);
    }

    @Override
    public final int sizeOf(Object obj, Object obj2) {
        String str = (String) obj;
        Bitmap bitmap = (Bitmap) obj2;
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(bitmap, "value");
        return bitmap.getByteCount();
    }
}
