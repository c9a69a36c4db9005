/*
 * Background runnable that syncs one item's playback progress with a server through
 * OfflineManager. An HttpStatusException is dropped silently and any other exception is logged as a
 * warning. Either way the optional callback is then posted to the main handler.
 */
package app.lanreza;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class ProgressSyncTask implements Runnable {
    public final Context context;
    public final String server;
    public final String itemKey;
    public final Function0 callback;

    public ProgressSyncTask(Context context, String server, String itemKey, Function0 callback) {
        this.context = context;
        this.server = server;
        this.itemKey = itemKey;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String str = this.server;
        String itemKey = this.itemKey;
        try {
            ExecutorService executorService = OfflineManager.downloadExecutor;
            Intrinsics.checkNotNull(context);
            OfflineManager.syncProgress(context, str, itemKey);
        } catch (HttpStatusException ignored) {
        } catch (Exception e) {
            Log.w("Lanreza", "Progress sync failed", e);
        }
        // The callback runs even after a failed sync, so the caller always learns the attempt
        // ended. It is wrapped in CallbackRunnable kind 0 so it runs on the main handler's thread.
        if (this.callback != null) {
            Function0 callback = this.callback;
            OfflineManager.mainHandler.post(new CallbackRunnable(0, callback));
        }
    }
}
