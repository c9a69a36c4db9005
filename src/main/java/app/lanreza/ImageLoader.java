/*
 * Shared state for thumbnail loading: one bitmap cache, one background thread for decoding, and a
 * Handler on the main looper for posting work to the UI thread.
 */
package app.lanreza;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageLoader {
    // 8 MiB of decoded bitmaps
    public static final BitmapCache bitmapCache = new BitmapCache(8388608);
    /**
     * A single thread runs the tasks, so images decode one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
