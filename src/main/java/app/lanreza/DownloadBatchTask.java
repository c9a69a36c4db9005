/*
 * A single Runnable whose kind selects one of three jobs, with first, second and third holding
 * that job's arguments. Kind 0 runs a download batch on the calling thread. It enqueues each entry
 * through OfflineManager and saves it with OfflineLibrary.putItem, then fetches a picture and
 * subtitles for each enqueued entry and attaches them with updateItem. Finally it posts a message
 * to the main handler. Kind 1 applies an address and an optional warning to a SetupActivity, and
 * any other kind caches a loaded bitmap and shows it in an ImageView.
 */
package app.lanreza;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import api.ServerClient;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;
import org.lorrarex.lanreza.R;
import org.lorrarex.lanreza.SetupActivity;

public final class DownloadBatchTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The arguments come in the order first, second, third, kind, and run casts them to the types
     * its branch expects for that kind.
     */
    public DownloadBatchTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                DownloadPlan downloadBatch = (DownloadPlan) this.first;
                Context context = (Context) this.second;
                DownloadResultHandler downloadCallback = (DownloadResultHandler) this.third;
                ArrayList entries = downloadBatch.items;
                String cookie = downloadBatch.cookie;
                String server = downloadBatch.server;
                // startedCount counts the entries that were enqueued and saved. When the loop
                // breaks, index has already moved past the failed entry.
                int entryCount = entries.size();
                int startedCount = 0;
                int index = 0;
                String message;
                // Enqueue the entries in order and stop at the first one that fails
                while (true) {
                    if (index >= entryCount) {
                        message = null;
                        break;
                    }
                    PlanEntry downloadEntry = (PlanEntry) entries.get(index);
                    index++;
                    try {
                        Objects.requireNonNull(context);
                        // An HttpStatusException carries a message for the user. Any other exception
                        // is logged and reported with the download_manager_missing text.
                        Pair result = OfflineManager.enqueueDownload(context, server, cookie, downloadEntry.item);
                        long downloadId = ((Number) result.getFirst()).longValue();
                        Long reportedSize = (Long) result.getSecond();
                        OfflineItem offlineItem = downloadEntry.item;
                        long size;
                        if (reportedSize != null) {
                            size = reportedSize;
                        } else {
                            size = offlineItem.size;
                        }
                        // Each entry is saved with the server's download id and size as soon as it
                        // is enqueued, so a later failure in the batch keeps the entries already
                        // started. When the server reports no size, the item's own size is kept.
                        OfflineLibrary.putItem(context, OfflineItem.copy(offlineItem, size, downloadId, null, null, null, null, null, 0L, 0L, false, false, 0, 67084287));
                        startedCount++;
                        continue;
                    } catch (HttpStatusException e) {
                        message = e.getMessage();
                    } catch (Exception e) {
                        Log.e("Lanreza", "Couldn't start the download", e);
                        message = context.getString(R.string.download_manager_missing);
                    }
                    break;
                }
                ArrayList allEntries = downloadBatch.items;
                if (startedCount < 0) {
                    throw new IllegalArgumentException("Requested element count " + startedCount + " is less than zero.");
                }
                // Only the entries that were enqueued get their picture and subtitles
                List startedEntries = CollectionsKt.emptyList();
                // Because the loop stops at the first failure, the started entries are always the
                // first startedCount entries. For example, with 5 entries and a failure on the
                // third, startedCount is 2 and entries 0 and 1 are used.
                if (startedCount != 0) {
                    if (startedCount >= allEntries.size()) {
                        startedEntries = CollectionsKt.toList(allEntries);
                    } else if (startedCount != 1) {
                        ArrayList taken = new ArrayList(startedCount);
                        int allCount = allEntries.size();
                        int takenCount = 0;
                        int position = 0;
                        while (position < allCount) {
                            Object entry = allEntries.get(position);
                            position++;
                            taken.add(entry);
                            if (++takenCount == startedCount) {
                                break;
                            }
                        }
                        int takenSize = taken.size();
                        if (takenSize != 0) {
                            startedEntries = takenSize != 1 ? taken : CollectionsKt.listOf(taken.get(0));
                        }
                    } else {
                        if (allEntries.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        startedEntries = CollectionsKt.listOf(allEntries.get(0));
                    }
                }
                for (PlanEntry downloadEntry2 : (List<PlanEntry>) startedEntries) {
                    Objects.requireNonNull(context);
                    // Each entry gets a new client using the batch's server and cookie.
                    ServerClient serverClient = new ServerClient(server, cookie);
                    OfflineItem offlineItem = downloadEntry2.item;
                    File filesDir = context.getFilesDir();
                    File offlineDir = new File(filesDir, "offline");
                    String dirName = offlineItem.computeShortId();
                    File itemDir = new File(offlineDir, dirName);
                    // The item's files go in offline/<dirName> under the files directory, next to
                    // library.json.
                    itemDir.mkdirs();
                    Ref.ObjectRef imageRef = new Ref.ObjectRef();
                    String imageUrl = downloadEntry2.imageUrl;
                    Map emptyMaps = MapsKt.emptyMap();
                    if (imageUrl != null) {
                        try {
                            File imageFile = new File(itemDir, "image");
                            // The picture sink gets 5,242,880 bytes (5 MiB). If the fetch fails,
                            // the failure is only logged and imageRef stays null, so the item gets
                            // no picture.
                            serverClient.request(imageUrl, null, emptyMaps, new DownloadFunction(imageFile, 5242880L, 1));
                            imageRef.element = "image";
                        } catch (Exception e) {
                            Log.w("Lanreza", "No picture for " + offlineItem.key() + ": " + e.getMessage());
                        }
                    }
                    // Subtitle files are named by their position in the server's list, so a failed
                    // one leaves a gap. If the second of three fails, subtitle-0.vtt and
                    // subtitle-2.vtt are kept.
                    ArrayList subtitles = new ArrayList();
                    Iterator it = ((Iterable) downloadEntry2.subtitles).iterator();
                    int subtitleIndex = 0;
                    while (it.hasNext()) {
                        Object next = it.next();
                        int nextIndex = subtitleIndex + 1;
                        if (subtitleIndex < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        JSONObject subtitleJson = (JSONObject) next;
                        try {
                            String fileName = "subtitle-" + subtitleIndex + ".vtt";
                            String subtitleUrl = subtitleJson.getString("url");
                            File subtitleFile = new File(itemDir, fileName);
                            // Each subtitle sink gets 10,485,760 bytes (10 MiB); a failed fetch
                            // skips only that subtitle.
                            serverClient.request(subtitleUrl, null, emptyMaps, new DownloadFunction(subtitleFile, 10485760L, 1));
                            String label = OfflineLibrary.optString(subtitleJson, "label");
                            if (label == null) {
                                label = "";
                            }
                            // A missing label becomes an empty string, a missing language becomes
                            // und, and a missing offsetMs becomes 0.
                            String language = subtitleJson.optString("language", "und");
                            long offsetMs = subtitleJson.optLong("offsetMs");
                            subtitles.add(new OfflineSubtitle(label, language, fileName, offsetMs));
                        } catch (Exception e) {
                            Log.w("Lanreza", "Subtitle " + subtitleIndex + " of " + offlineItem.key() + " not downloaded: " + e.getMessage());
                        }
                        subtitleIndex = nextIndex;
                    }
                    // The item is updated after the fetches; because updateItem compares by
                    // equals, the list is saved only if the attached files change the item.
                    OfflineLibrary.updateItem(context, offlineItem.key(), new ItemMapper(imageRef, subtitles));
                }
                // With no error, the message gives the number started through a plural resource.
                // After an error, only the error text is shown, even if some entries started.
                if (message == null) {
                    message = context.getResources().getQuantityString(R.plurals.download_started, startedCount, Integer.valueOf(startedCount));
                }
                // The callback gets the message on the main thread through mainHandler.
                OfflineManager.mainHandler.post(new BackgroundTask(downloadCallback, message, 3));
                return;
            }
            case 1: {
                SetupActivity setupActivity = (SetupActivity) this.first;
                String warning = (String) this.second;
                String url = (String) this.third;
                // Nothing is done once the activity is finishing or destroyed, so its views aren't
                // touched after that.
                if (setupActivity.isFinishing() || setupActivity.isDestroyed()) {
                    return;
                }
                setupActivity.setConnecting(false);
                // With no warning, the address is used at once. With a warning, the warning is
                // shown, the address is kept in pendingServer, the use-anyway button is made
                // visible and the connect button takes focus.
                if (warning == null) {
                    setupActivity.saveServerAndLaunch(url);
                } else {
                    setupActivity.showStatus(warning, true);
                    setupActivity.pendingServer = url;
                    setupActivity.useAnyway.setVisibility(View.VISIBLE);
                    setupActivity.connect.requestFocus();
                }
                return;
            }
            default: {
                Bitmap bitmap = (Bitmap) this.first;
                String key = (String) this.second;
                ImageView imageView = (ImageView) this.third;
                // The bitmap is cached under key whether or not the view still wants it; a null
                // bitmap is not cached.
                if (bitmap != null) {
                    ImageLoader.bitmapCache.put(key, bitmap);
                }
                // The view may have been reused for another image meanwhile
                if (Objects.equals(imageView.getTag(), key)) {
                    // A null bitmap makes the view show the logo, centred inside the view, in
                    // place of the picture.
                    if (bitmap != null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageResource(R.drawable.logo);
                    }
                }
                return;
            }
        }
    }
}
