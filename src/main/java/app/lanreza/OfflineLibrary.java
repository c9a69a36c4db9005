/*
 * Keeps the list of downloaded items as one JSON document at offline/library.json under the app's
 * files directory, and holds the list in memory after the first read. getItems loads and caches
 * the list, falling back to the temporary file when the main file is missing or can't be read.
 * store writes every item to library.json.tmp and renames that file over the main one. putItem and
 * updateItem each read the list, change it and store it while holding the shared lock, so neither
 * can lose the other's change. Static helpers also format playback times, compare a URL's origin
 * with the server's, check a typed server address and choose a resume position.
 */
package app.lanreza;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OfflineLibrary {
    /**
     * Held by putItem and updateItem for their whole read-change-store sequence; getItems and
     * store don't take it themselves.
     */
    public static final Object lock = new Object();
    /**
     * The current list, set by getItems on first load and by store on every save; once it is
     * non-null, getItems never reads the disk again.
     */
    public static Object cachedLibrary;

    /**
     * A negative input counts as zero, and milliseconds below a whole second are dropped. The hour
     * part appears only when it is nonzero: 3,725,000 ms is 3725 s and gives 1:02:05, while
     * 125,000 ms gives 2:05. String.format uses the default locale.
     */
    public static final String formatDuration(long millis) {
        long seconds = (millis < 0L ? 0L : millis) / 1000;
        long secondsPerHour = 3600;
        long hours = seconds / secondsPerHour;
        long minutes = (seconds % secondsPerHour) / 60;
        long restSeconds = seconds % 60;
        if (hours > 0) {
            Object[] copyOf = Arrays.copyOf(new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(restSeconds)}, 3);
            return String.format("%d:%02d:%02d", copyOf);
        }
        Object[] copyOf2 = Arrays.copyOf(new Object[]{Long.valueOf(minutes), Long.valueOf(restSeconds)}, 2);
        return String.format("%d:%02d", copyOf2);
    }

    /**
     * Reads back one item object in the form store writes. A missing type, id, title, server,
     * profileId, videoUrl, size, downloadId or state throws JSONException. The other text and
     * number fields come back null when they are absent or JSON null. Progress fields default to 0
     * or false, and subtitleChoice defaults to -1.
     */
    public static OfflineItem parseItem(JSONObject json) throws JSONException {
        List subtitles;
        String type = json.getString("type");
        String id = json.getString("id");
        String title = json.getString("title");
        String overview = optString(json, "overview");
        Integer year = optInteger(json, "year");
        Integer runtimeMinutes = optInteger(json, "runtimeMinutes");
        String seriesId = optString(json, "seriesId");
        String seriesTitle = optString(json, "seriesTitle");
        Integer season = optInteger(json, "season");
        Integer episode = optInteger(json, "episode");
        String server = json.getString("server");
        long profileId = json.getLong("profileId");
        String videoUrl = json.getString("videoUrl");
        long size = json.getLong("size");
        long downloadId = json.getLong("downloadId");
        String state = json.getString("state");
        String error = optString(json, "error");
        String videoPath = optString(json, "videoPath");
        String image = optString(json, "image");
        // With no subtitles array the item gets the shared empty list. Each subtitle entry must
        // have label, language and file, and offsetMs defaults to 0; a single bad entry throws and
        // rejects the whole item.
        JSONArray subtitleArray = json.optJSONArray("subtitles");
        if (subtitleArray != null) {
            IntRange range = RangesKt.until(0, subtitleArray.length());
            ArrayList subtitleList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
            Iterator it = range.iterator();
            while (true) {
                IntIterator indexIterator = (IntIterator) it;
                if (!indexIterator.hasNext()) {
                    break;
                }
                JSONObject subtitle = subtitleArray.getJSONObject(indexIterator.nextInt());
                String label = subtitle.getString("label");
                String language = subtitle.getString("language");
                String file = subtitle.getString("file");
                subtitleList.add(new OfflineSubtitle(label, language, file, subtitle.optLong("offsetMs")));
            }
            subtitles = subtitleList;
        } else {
            subtitles = CollectionsKt.emptyList();
        }
        return new OfflineItem(type, id, title, overview, year, runtimeMinutes, seriesId, seriesTitle, season, episode, server, profileId, videoUrl, size, downloadId, state, error, videoPath, image, subtitles, json.optLong("positionMs"), json.optLong("durationMs"), json.optBoolean("completed"), json.optBoolean("progressDirty"), json.optInt("subtitleChoice", -1), json.optLong("addedAt"));
    }

    public static boolean isSameOrigin(String server, String url) {
        URI serverUri;
        URI uri = null;
        try {
            serverUri = new URI(server);
        } catch (URISyntaxException ignored) {
            serverUri = null;
        }
        if (serverUri == null) {
            return false;
        }
        try {
            uri = new URI(url);
        } catch (URISyntaxException ignored) {
        }
        if (uri == null) {
            return false;
        }
        String scheme = serverUri.getScheme();
        if (scheme == null) {
            return false;
        }
        Locale locale = Locale.ROOT;
        String serverScheme = scheme.toLowerCase(locale);
        String scheme2 = uri.getScheme();
        if (scheme2 == null) {
            return false;
        }
        String urlScheme = scheme2.toLowerCase(locale);
        String host = serverUri.getHost();
        if (host == null) {
            return false;
        }
        String host2 = uri.getHost();
        if (host2 == null || !serverScheme.equals(urlScheme) || !host.equalsIgnoreCase(host2)) {
            return false;
        }
        int port = serverUri.getPort();
        if (port == -1) {
            port = serverScheme.equals("https") ? 443 : 80;
        }
        int port2 = uri.getPort();
        if (port2 == -1) {
            port2 = urlScheme.equals("https") ? 443 : 80;
        }
        // A URL with user info is refused even when everything else matches.
        return port == port2 && uri.getRawUserInfo() == null;
    }

    /**
     * Returns null when the file can't be read or its top level has no items array, so callers can
     * tell a broken file from an empty list. Each item that fails parseItem is skipped on its own,
     * and the rest are kept.
     */
    public static ArrayList readFile(File file) {
        try {
            JSONArray itemArray = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("items");
            IntRange range = RangesKt.until(0, itemArray.length());
            ArrayList items = new ArrayList();
            Iterator it = range.iterator();
            while (true) {
                IntIterator indexIterator = (IntIterator) it;
                if (!indexIterator.hasNext()) {
                    return items;
                }
                int index = indexIterator.nextInt();
                OfflineItem item = null;
                try {
                    JSONObject itemJson = itemArray.getJSONObject(index);
                    item = parseItem(itemJson);
                } catch (JSONException ignored) {
                }
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    /**
     * After the first call this returns the cached list without checking the files. If the main
     * file is missing, a readable temporary file is renamed into its place and used. If the main
     * file is unreadable, it is moved aside and a readable temporary file is used instead.
     * Otherwise the shared empty list is returned, and that empty list is cached as well.
     */
    public static List<OfflineItem> getItems(Context context) {
        Object cached = cachedLibrary;
        if (cached != null) {
            return (List) cached;
        }
        // Uses the same paths that store writes to.
        File file = new File(new File(context.getFilesDir(), "offline"), "library.json");
        File tempFile = new File(file.getParentFile(), "library.json.tmp");
        List items = CollectionsKt.emptyList();
        if (!file.isFile()) {
            // A save that didn't get to replace the list leaves only the temporary file
            if (tempFile.isFile()) {
                ArrayList fromTemp = readFile(tempFile);
                if (fromTemp != null) {
                    tempFile.renameTo(file);
                    items = fromTemp;
                }
            }
        } else {
            ArrayList fromFile = readFile(file);
            if (fromFile == null) {
                // The time in the name keeps each set-aside copy separate, so an earlier copy is
                // never overwritten.
                File unreadableFile = new File(file.getParentFile(), "library.json.unreadable-" + System.currentTimeMillis());
                String outcome = file.renameTo(unreadableFile) ? "kept as " + unreadableFile.getName() : "it couldn't be moved aside";
                Log.e("Lanreza", "The downloads list couldn't be read; " + outcome);
                ArrayList fromTemp = tempFile.isFile() ? readFile(tempFile) : null;
                if (fromTemp != null) {
                    items = fromTemp;
                }
            } else {
                items = fromFile;
            }
        }
        cachedLibrary = items;
        return items;
    }

    /**
     * Gives null both for a missing key and for JSON null, since isNull treats the two alike; any
     * other value comes back as text.
     */
    public static final String optString(JSONObject json, String name) {
        if (json.isNull(name)) {
            return null;
        }
        return json.optString(name);
    }

    /**
     * Uses the same null rule as optString; a value that isn't a number comes back as 0 from
     * optInt.
     */
    public static final Integer optInteger(JSONObject json, String name) {
        if (json.isNull(name)) {
            return null;
        }
        return Integer.valueOf(json.optInt(name));
    }

    public static String normalizeServerUrl(String input) throws AppException {
        String trimmed = StringsKt.trim((CharSequence) input).toString();
        if (trimmed.length() == 0) {
            throw new AppException("Enter the address of your Lanreza server.");
        }
        String address = trimmed.indexOf("://", 0) < 0 ? "http://".concat(trimmed) : trimmed;
        URI uri = null;
        try {
            uri = new URI(address);
        } catch (URISyntaxException ignored) {
        }
        if (uri == null) {
            throw new AppException("That isn't a valid address.");
        }
        String scheme = uri.getScheme();
        String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (!Objects.equals(lowerScheme, "http") && !Objects.equals(lowerScheme, "https")) {
            throw new AppException("The address must start with http:// or https://.");
        }
        String host = uri.getHost();
        // URI leaves the host null when the authority can't be read as a host and port.
        if (host == null) {
            throw new AppException("That isn't a valid address.");
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        if (uri.getRawUserInfo() != null) {
            throw new AppException("Leave the user name out of the address; you log in on the next screen.");
        }
        String rawPath = uri.getRawPath();
        if (rawPath == null) {
            rawPath = "";
        }
        // Accepts only an empty path or a single slash, with no query and no fragment; anything
        // else falls through to the last throw.
        if ((rawPath.equals("") || rawPath.equals("/")) && uri.getRawQuery() == null && uri.getRawFragment() == null) {
            int port = uri.getPort();
            // URI reports -1 when there is no port. Port 0 and ports above 65535 parse, so they
            // are refused here.
            if (port == 0 || port > 65535) {
                throw new AppException("The port must be between 1 and 65535.");
            }
            if (port == -1) {
                return lowerScheme + "://" + lowerHost;
            }
            return lowerScheme + "://" + lowerHost + ":" + port;
        }
        throw new AppException("Enter only the server, without a page, e.g. http://192.168.1.10:3000.");
    }

    /**
     * Sets the cache before writing, so later reads see the new list even if the save fails; a
     * failed write or rename is only logged. The JSON field names must stay matched to parseItem.
     */
    public static void store(Context context, ArrayList items) {
        try {
            cachedLibrary = items;
            File file = new File(new File(context.getFilesDir(), "offline"), "library.json");
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            File tempFile = new File(file.getParentFile(), "library.json.tmp");
            JSONObject root = new JSONObject().put("version", 1);
            JSONArray itemArray = new JSONArray();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                OfflineItem offlineItem = (OfflineItem) it.next();
                // putOpt leaves out null optional fields, and parseItem reads a missing field back
                // as null.
                JSONObject itemJson = new JSONObject().put("type", offlineItem.type).put("id", offlineItem.id).put("title", offlineItem.title).putOpt("overview", offlineItem.overview).putOpt("year", offlineItem.year).putOpt("runtimeMinutes", offlineItem.runtimeMinutes).putOpt("seriesId", offlineItem.seriesId).putOpt("seriesTitle", offlineItem.seriesTitle).putOpt("season", offlineItem.season).putOpt("episode", offlineItem.episode).put("server", offlineItem.server).put("profileId", offlineItem.profileId).put("videoUrl", offlineItem.videoUrl).put("size", offlineItem.size).put("downloadId", offlineItem.downloadId).put("state", offlineItem.state).putOpt("error", offlineItem.error).putOpt("videoPath", offlineItem.videoPath).putOpt("image", offlineItem.image);
                JSONArray subtitleArray = new JSONArray();
                for (OfflineSubtitle offlineSubtitle : (List<OfflineSubtitle>) offlineItem.subtitles) {
                    subtitleArray.put(new JSONObject().put("label", offlineSubtitle.label).put("language", offlineSubtitle.language).put("file", offlineSubtitle.file).put("offsetMs", offlineSubtitle.offsetMs));
                }
                JSONObject fullItemJson = itemJson.put("subtitles", subtitleArray).put("positionMs", offlineItem.positionMs).put("durationMs", offlineItem.durationMs).put("completed", offlineItem.completed).put("progressDirty", offlineItem.progressDirty).put("subtitleChoice", offlineItem.subtitleChoice).put("addedAt", offlineItem.addedAt);
                itemArray.put(fullItemJson);
            }
            JSONObject document = root.put("items", itemArray);
            try {
                String text = document.toString();
                Charset charset = Charsets.UTF_8;
                FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                try {
                    fileOutputStream.write(text.getBytes(charset));
                } catch (Throwable writeError) {
                    // On a write error, the stream is closed with the original error kept before
                    // it is rethrown, so the temporary file is never renamed.
                    CloseableKt.closeFinally(fileOutputStream, writeError);
                    throw writeError;
                }
                fileOutputStream.close();
                // The finished file replaces the list in one step
                if (!tempFile.renameTo(file)) {
                    throw new IOException("rename failed");
                }
            } catch (IOException e) {
                Log.e("Lanreza", "Couldn't save the downloads list", e);
            }
        } catch (Throwable th) {
            // Any throwable other than IOException, such as a JSONException from put, leaves
            // through rethrowUnchecked without being wrapped.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Drops every item with the same key and appends the new one, so an item that is put again
     * moves to the end of the list.
     */
    public static void putItem(Context context, OfflineItem offlineItem) {
        synchronized (lock) {
            List items = getItems(context);
            ArrayList others = new ArrayList();
            for (Object obj : items) {
                if (!Objects.equals(((OfflineItem) obj).key(), offlineItem.key())) {
                    others.add(obj);
                }
            }
            // Builds a new list rather than changing the cached one in place; store then makes the
            // new list the cache.
            ArrayList updated = new ArrayList(others.size() + 1);
            updated.addAll(others);
            updated.add(offlineItem);
            store(context, updated);
        }
    }

    /**
     * Returns 0 (start over) for a completed item, for a position up to 30 s, and for a position
     * within the last 30 s of a known duration. With a duration of 0 or less, any later position
     * is kept. For a 600,000 ms item, 300,000 resumes there, but 580,000 gives 0.
     */
    public static long resumePosition(OfflineItem offlineItem) {
        long position = offlineItem.positionMs;
        if (offlineItem.completed || position <= 30000) {
            return 0L;
        }
        long duration = offlineItem.durationMs;
        return (duration <= 0 || position < duration - 30000) ? position : 0L;
    }

    /**
     * Passes the first item with this key to the callback. The list is stored only when the result
     * differs from that item by equals, and every item with the key is then replaced in place,
     * keeping the order. An unknown key does nothing and the callback is not called.
     */
    public static void updateItem(Context context, String key, Function1 completionCallback) {
        synchronized (lock) {
            List items = getItems(context);
            Iterator it = items.iterator();
            Object obj;
            while (true) {
                if (!it.hasNext()) {
                    obj = null;
                    break;
                } else {
                    obj = it.next();
                    if (Objects.equals(((OfflineItem) obj).key(), key)) {
                        break;
                    }
                }
            }
            OfflineItem offlineItem = (OfflineItem) obj;
            if (offlineItem == null) {
                return;
            }
            // The callback runs while lock is held, so it must not wait on another thread that
            // needs the lock.
            OfflineItem updatedItem = (OfflineItem) completionCallback.invoke(offlineItem);
            if (!Objects.equals(updatedItem, offlineItem)) {
                ArrayList updated = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
                for (Object obj2 : items) {
                    if (Objects.equals(((OfflineItem) obj2).key(), key)) {
                        obj2 = updatedItem;
                    }
                    updated.add(obj2);
                }
                store(context, updated);
            }
        }
    }

    // Lets a checked exception pass through a method that doesn't declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
