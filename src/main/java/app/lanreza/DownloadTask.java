/*
 * Runs one download job off the main thread and reports back through OfflineManager.mainHandler.
 * The two constructors use the same fields differently: for planning, primary is the server,
 * secondary the token and payload a DownloadRequest; for restarting, primary is the item key,
 * secondary the server and payload the token. Both paths read the stored downloads under
 * OfflineLibrary.lock and match items by OfflineItem.key().
 */
package app.lanreza;

import android.content.Context;
import android.util.Log;

import api.ServerClient;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lorrarex.lanreza.R;

/**
 * Background download work. Mode 0 asks the server what a download would fetch; any other mode
 * restarts the download of a stored item. The result is posted to the callback on the main thread.
 */
public final class DownloadTask implements Runnable {
    /**
     * Set by the constructor: 0 runs fetchPlan, and 1 restarts a stored download.
     */
    public final int mode;
    public final Context context;
    public final String primary;
    public final String secondary;
    public final Object payload;
    /**
     * A DownloadResultHandler in mode 0 and an ItemUpdate otherwise; each path casts it to its own
     * type.
     */
    public final Function1 callback;

    /**
     * Sets up a restart job for the stored item with this key; the restart goes ahead only if the
     * item's own server matches server.
     */
    public DownloadTask(Context context, String key, String server, String token, ItemUpdate callback) {
        this.mode = 1;
        this.context = context;
        this.primary = key;
        this.secondary = server;
        this.payload = token;
        this.callback = callback;
    }

    /** Asks the server which items a download would fetch, and counts those already stored. */
    private final void fetchPlan() {
        DownloadRequest request = (DownloadRequest) this.payload;
        String server = this.primary;
        String token = this.secondary;
        Context context = this.context;
        DownloadResultHandler planCallback = (DownloadResultHandler) this.callback;
        try {
            String type = request.type;
            // URLEncoder turns spaces into "+", which becomes %20 for the path, while a literal
            // plus is already %2B; for example, id "a b" with type movie gives
            // /api/offline/movie/a%20b, or /api/offline/movie/a%20b?season=2 with a season.
            String encode = URLEncoder.encode(request.id, "UTF-8");
            Intrinsics.checkNotNullExpressionValue(encode, "encode(...)");
            String itemPath = "/api/offline/" + type + "/" + StringsKt.replace(encode, "+", "%20", false);
            Integer season = request.season;
            String path = season != null ? itemPath + "?season=" + season : itemPath;
            JSONObject answer = new ServerClient(server, token).getJson(path);
            long profileId = answer.getLong("profileId");
            JSONArray items = answer.getJSONArray("items");
            ArrayList toFetch = new ArrayList<>();
            int length = items.length();
            // Counts plan items that are already stored in a state other than "failed", which stay
            // out of the list to fetch.
            int downloaded = 0;
            for (int i = 0; i < length; i++) {
                JSONObject itemJson = items.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(itemJson, "getJSONObject(...)");
                PlanEntry entry = OfflineManager.parseItem(itemJson, server, profileId);
                Intrinsics.checkNotNull(context);
                String key = entry.item.key();
                Intrinsics.checkNotNullParameter(key, "key");
                Iterable stored;
                // The stored list is read again for each plan item, under OfflineLibrary.lock.
                synchronized (OfflineLibrary.lock) {
                    stored = OfflineLibrary.getItems(context);
                }
                Iterator iterator = stored.iterator();
                Object found;
                // Searches the stored list for the first item whose key equals this plan item's
                // key; found is null when none matches.
                do {
                    if (!iterator.hasNext()) {
                        found = null;
                        break;
                    }
                    found = iterator.next();
                } while (!Intrinsics.areEqual(((OfflineItem) found).key(), key));
                OfflineItem existing = (OfflineItem) found;
                // An item that was never stored, or was stored but failed, goes into the list to
                // fetch.
                if (existing != null && !existing.state.equals("failed")) {
                    downloaded++;
                } else {
                    toFetch.add(entry);
                }
            }
            // optInt gives 0 when the response has no "missing" value.
            DownloadPlan plan = new DownloadPlan(server, token, toFetch, downloaded, answer.optInt("missing"));
            OfflineManager.mainHandler.post(new BackgroundTask(planCallback, plan, 0));
            return;
        } catch (HttpStatusException e) {
            // Only a 400 status with exactly this message gets the localized no-profile text; any
            // other error passes the server's message through.
            String message = e.code == 400 && Intrinsics.areEqual(e.getMessage(), "No profile selected")
                    ? context.getString(R.string.download_no_profile) : e.getMessage();
            OfflineManager.mainHandler.post(new BackgroundTask(planCallback, message, 1));
        } catch (Exception e2) {
            Log.e("Lanreza", "Couldn't prepare the download", e2);
            // Other failures are logged, and only the context is posted, with no text from the
            // exception.
            OfflineManager.mainHandler.post(new BackgroundTask(planCallback, context, 2));
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                fetchPlan();
                return;
            default:
                {
                    Context context = this.context;
                    String key = this.primary;
                    String server = this.secondary;
                    String token = (String) this.payload;
                    ItemUpdate messageCallback = (ItemUpdate) this.callback;
                    Intrinsics.checkNotNull(context);
                    Iterable stored;
                    synchronized (OfflineLibrary.lock) {
                        stored = OfflineLibrary.getItems(context);
                    }
                    Iterator iterator = stored.iterator();
                    Object found;
                    do {
                        if (!iterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = iterator.next();
                    } while (!Intrinsics.areEqual(((OfflineItem) found).key(), key));
                    OfflineItem item = (OfflineItem) found;
                    String message;
                    // A missing item and an item stored for another server both lead to the
                    // other-server message.
                    if (item != null && Intrinsics.areEqual(item.server, server)) {
                        try {
                            // The first value of the result is read as the new download id, and
                            // the second as the size, a Long.
                            Pair result = OfflineManager.enqueueDownload(context, server, token, item);
                            long downloadId = ((Number) result.getFirst()).longValue();
                            Long size = (Long) result.getSecond();
                            // The stored item is found by key and updated with the new size and
                            // download id before success is reported.
                            OfflineLibrary.updateItem(context, key, new DownloadFunction(size, downloadId, 0));
                            message = context.getResources()
                                    .getQuantityString(R.plurals.download_started, 1, Integer.valueOf(1));
                        } catch (HttpStatusException e) {
                            // The server's message is shown when present, and a null message falls
                            // back to the download-manager text.
                            message = e.getMessage();
                            if (message == null) {
                                message = context.getString(R.string.download_manager_missing);
                                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                            }
                        } catch (Exception e2) {
                            Log.e("Lanreza", "Couldn't restart the download", e2);
                            message = context.getString(R.string.download_manager_missing);
                        }
                    } else {
                        message = context.getString(R.string.download_other_server);
                    }
                    Intrinsics.checkNotNull(message);
                    // Exactly one message is posted on every path, including failures.
                    OfflineManager.mainHandler.post(new BackgroundTask(messageCallback, message, 6));
                    return;
                }
        }
    }

    /**
     * Sets up a plan job: the request is sent to server with token, and the outcome is posted to
     * callback.
     */
    public DownloadTask(DownloadRequest request, String server, String token, Context context, DownloadResultHandler callback) {
        this.mode = 0;
        this.payload = request;
        this.primary = server;
        this.secondary = token;
        this.context = context;
        this.callback = callback;
    }
}
