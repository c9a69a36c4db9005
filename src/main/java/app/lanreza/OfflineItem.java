/*
 * Holds one title as an immutable record: identity and metadata, download bookkeeping, and
 * playback progress. Changes are made by building a new record through copy, whose mask says which
 * later fields keep their old values; identity, metadata, server, profile, video URL and addedAt
 * always carry over. key() gives the "type:id" string that DownloadTask uses to find a stored
 * item, and computeShortId gives a hashed form. equals and hashCode cover all 26 fields.
 */
package app.lanreza;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/** A title stored for offline playback, with its download state and watch progress. */
public final class OfflineItem {
    /**
     * Must be non-null, and must be non-empty for computeShortId, which takes its first character.
     */
    public final String type;
    /**
     * Together with type it forms key(), and it is the input that computeShortId hashes.
     */
    public final String id;
    public final String title;
    public final String overview;
    public final Integer year;
    /**
     * Nullable, like year, season and episode, and hashes to 0 when absent.
     */
    public final Integer runtimeMinutes;
    public final String seriesId;
    public final String seriesTitle;
    public final Integer season;
    public final Integer episode;
    /**
     * Non-null; DownloadTask restarts a download only when this matches the requested server.
     */
    public final String server;
    public final long profileId;
    public final String videoUrl;
    public final long size;
    public final long downloadId;
    /**
     * DownloadTask treats a stored item whose state is "failed" as not yet downloaded and offers
     * it for download again.
     */
    public final String state;
    public final String error;
    public final String videoPath;
    public final String image;
    /**
     * copy takes an ArrayList for this field, while the constructor accepts any List.
     */
    public final List<OfflineSubtitle> subtitles;
    /**
     * Position and duration are in milliseconds and are replaced by ProgressUpdate.
     */
    public final long positionMs;
    public final long durationMs;
    public final boolean completed;
    /**
     * ProgressUpdate mode 0 sets this flag; while it is set, the other mode returns the item
     * unchanged.
     */
    public final boolean progressDirty;
    public final int subtitleChoice;
    public final long addedAt;

    /**
     * Only type and server are checked for null; every other reference field is stored as given.
     */
    public OfflineItem(String type, String id, String title, String overview, Integer year, Integer runtimeMinutes,
            String seriesId, String seriesTitle, Integer season, Integer episode, String server, long profileId,
            String videoUrl, long size, long downloadId, String state, String error, String videoPath, String image,
            List subtitles, long positionMs, long durationMs, boolean completed, boolean progressDirty,
            int subtitleChoice, long addedAt) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(server, "server");
        this.type = type;
        this.id = id;
        this.title = title;
        this.overview = overview;
        this.year = year;
        this.runtimeMinutes = runtimeMinutes;
        this.seriesId = seriesId;
        this.seriesTitle = seriesTitle;
        this.season = season;
        this.episode = episode;
        this.server = server;
        this.profileId = profileId;
        this.videoUrl = videoUrl;
        this.size = size;
        this.downloadId = downloadId;
        this.state = state;
        this.error = error;
        this.videoPath = videoPath;
        this.image = image;
        this.subtitles = subtitles;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.completed = completed;
        this.progressDirty = progressDirty;
        this.subtitleChoice = subtitleChoice;
        this.addedAt = addedAt;
    }

    /**
     * Copies an item. Each set bit of mask, from 0x2000 (size) up to 0x1000000 (subtitleChoice),
     * keeps the item's own value instead of the one passed in.
     */
    public static OfflineItem copy(OfflineItem item, long size, long downloadId, String state, String error,
            String videoPath, String image, ArrayList subtitles, long positionMs, long durationMs, boolean completed,
            boolean progressDirty, int subtitleChoice, int mask) {
        String type = item.type;
        String id = item.id;
        String title = item.title;
        String overview = item.overview;
        Integer year = item.year;
        Integer runtimeMinutes = item.runtimeMinutes;
        String seriesId = item.seriesId;
        String seriesTitle = item.seriesTitle;
        Integer season = item.season;
        Integer episode = item.episode;
        String server = item.server;
        long profileId = item.profileId;
        String videoUrl = item.videoUrl;
        // Example: mask 0x2000 | 0x4000 keeps the old size and download id while every later field
        // takes its argument value, so callers must pass the current value for any field whose bit
        // is clear.
        long newSize = (mask & 0x2000) != 0 ? item.size : size;
        long newDownloadId = (mask & 0x4000) != 0 ? item.downloadId : downloadId;
        String newState = (mask & 0x8000) != 0 ? item.state : state;
        String newError = (mask & 0x10000) != 0 ? item.error : error;
        String newVideoPath = (mask & 0x20000) != 0 ? item.videoPath : videoPath;
        String newImage = (mask & 0x40000) != 0 ? item.image : image;
        List newSubtitles = (mask & 0x80000) != 0 ? item.subtitles : subtitles;
        long newPositionMs = (mask & 0x100000) != 0 ? item.positionMs : positionMs;
        long newDurationMs = (mask & 0x200000) != 0 ? item.durationMs : durationMs;
        boolean newCompleted = (mask & 0x400000) != 0 ? item.completed : completed;
        boolean newProgressDirty = (mask & 0x800000) != 0 ? item.progressDirty : progressDirty;
        int newSubtitleChoice = (mask & 0x1000000) != 0 ? item.subtitleChoice : subtitleChoice;
        long addedAt = item.addedAt;
        // The checks repeat the constructor's, so copy fails the same way on a null type or
        // server.
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(server, "server");
        return new OfflineItem(type, id, title, overview, year, runtimeMinutes, seriesId, seriesTitle, season, episode,
                server, profileId, videoUrl, newSize, newDownloadId, newState, newError, newVideoPath, newImage,
                newSubtitles, newPositionMs, newDurationMs, newCompleted, newProgressDirty, newSubtitleChoice, addedAt);
    }

    /** The type's first letter, a dash and the first 12 bytes of the id's SHA-256 hash. */
    public final String computeShortId() {
        // Any failure, including a checked one from the digest lookup, is rethrown unchanged
        // through sneakyThrow.
        try {
            String sub = this.type;
            Intrinsics.checkNotNullParameter(sub, "type");
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            Charset charset = Charsets.UTF_8;
            // The id is hashed as UTF-8 bytes, so the result does not depend on the device's
            // default charset.
            byte[] bytes = this.id.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] digest = instance.digest(bytes);
            // An empty type has no first character, so this raises NoSuchElementException before
            // any output is built.
            if (sub.length() == 0) {
                throw new NoSuchElementException("Char sequence is empty.");
            }
            int i = 0;
            // Example: type "movie" gives the prefix "m-".
            String prefix = sub.charAt(0) + "-";
            Intrinsics.checkNotNull(digest);
            List byteList;
            ArrayList arrayList;
            // SHA-256 yields 32 bytes, so this branch runs: bytes are copied in order, and the
            // loop stops once 12 have been taken.
            if (12 < digest.length) {
                arrayList = new ArrayList<>(12);
                byteList = arrayList;
                int length = digest.length;
                int taken = 0;
                for (; i < length; i++) {
                    arrayList.add(Byte.valueOf(digest[i]));
                    if (++taken == 12) {
                        break;
                    }
                }
            } else {
                // A digest of 12 bytes or fewer is kept whole, as an empty list, a single-element
                // list or a full copy.
                int length = digest.length;
                if (length != 0) {
                    if (length != 1) {
                        arrayList = new ArrayList<>(digest.length);
                        byteList = arrayList;
                        int length1 = digest.length;
                        for (; i < length1; i++) {
                            arrayList.add(Byte.valueOf(digest[i]));
                        }
                    } else {
                        byteList = CollectionsKt.listOf(digest[0]);
                    }
                } else {
                    byteList = CollectionsKt.emptyList();
                }
            }
            // ResultMapper turns each byte into text, and the pieces are joined after the prefix
            // with no separator.
            return prefix + CollectionsKt.joinToString(byteList, "", "", "", -1, "...", new ResultMapper(4));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Example: type "episode" and id "abc" give "episode:abc"; DownloadTask compares stored items'
     * keys against this to find a match.
     */
    public final String key() {
        String st = this.type;
        Intrinsics.checkNotNullParameter(st, "type");
        String st2 = this.id;
        Intrinsics.checkNotNullParameter(st2, "id");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(st);
        stringBuilder.append(':');
        stringBuilder.append(st2);
        return stringBuilder.toString();
    }

    /**
     * Compares all 26 fields, including state and progress, so two records of the same title
     * differ after any copy that changes a value; compare key() values to test whether two records
     * name the same title.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OfflineItem)) {
            return false;
        }
        OfflineItem other = (OfflineItem) obj;
        if (!Intrinsics.areEqual(this.type, other.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.overview, other.overview)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.year, other.year)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.runtimeMinutes, other.runtimeMinutes)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.seriesId, other.seriesId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.seriesTitle, other.seriesTitle)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.season, other.season)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.episode, other.episode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.server, other.server)) {
            return false;
        }
        if (this.profileId != other.profileId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.videoUrl, other.videoUrl)) {
            return false;
        }
        if (this.size != other.size) {
            return false;
        }
        if (this.downloadId != other.downloadId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.state, other.state)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.error, other.error)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.videoPath, other.videoPath)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.image, other.image)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.subtitles, other.subtitles)) {
            return false;
        }
        if (this.positionMs != other.positionMs) {
            return false;
        }
        if (this.durationMs != other.durationMs) {
            return false;
        }
        if (this.completed != other.completed) {
            return false;
        }
        if (this.progressDirty != other.progressDirty) {
            return false;
        }
        if (this.subtitleChoice != other.subtitleChoice) {
            return false;
        }
        return this.addedAt == other.addedAt;
    }

    /**
     * Folds the fields in declaration order with multiplier 31: a null field adds 0, a boolean
     * adds 1231 or 1237, and a long adds its high half XOR its low half, so size 4294967297
     * contributes 0.
     */
    @Override
    public final int hashCode() {
        int result = this.type.hashCode() * 31;
        result = (this.id.hashCode() + result) * 31;
        result = (this.title.hashCode() + result) * 31;
        result = (result + (this.overview == null ? 0 : this.overview.hashCode())) * 31;
        result = (result + (this.year == null ? 0 : this.year.hashCode())) * 31;
        result = (result + (this.runtimeMinutes == null ? 0 : this.runtimeMinutes.hashCode())) * 31;
        result = (result + (this.seriesId == null ? 0 : this.seriesId.hashCode())) * 31;
        result = (result + (this.seriesTitle == null ? 0 : this.seriesTitle.hashCode())) * 31;
        result = (result + (this.season == null ? 0 : this.season.hashCode())) * 31;
        result = (result + (this.episode == null ? 0 : this.episode.hashCode())) * 31;
        result = (this.server.hashCode() + result) * 31;
        long j = this.profileId;
        result = (this.videoUrl.hashCode() + (result + (int) (j ^ (j >>> 32))) * 31) * 31;
        long size = this.size;
        long downloadId = this.downloadId;
        result = (this.state.hashCode() + ((result + (int) (size ^ (size >>> 32))) * 31 + (int) (downloadId ^ (downloadId >>> 32))) * 31) * 31;
        result = (result + (this.error == null ? 0 : this.error.hashCode())) * 31;
        result = (result + (this.videoPath == null ? 0 : this.videoPath.hashCode())) * 31;
        result = (result + (this.image == null ? 0 : this.image.hashCode())) * 31;
        result = (this.subtitles.hashCode() + result) * 31;
        long positionMs = this.positionMs;
        long durationMs = this.durationMs;
        result = (((((result + (int) (positionMs ^ (positionMs >>> 32))) * 31 + (int) (durationMs ^ (durationMs >>> 32))) * 31
                + (this.completed ? 1231 : 1237)) * 31 + (this.progressDirty ? 1231 : 1237)) * 31 + this.subtitleChoice) * 31;
        long addedAt = this.addedAt;
        return result + (int) (addedAt ^ (addedAt >>> 32));
    }

    /**
     * Lists every field by name in declaration order, including the full subtitle list.
     */
    @Override
    public final String toString() {
        return "OfflineItem(type=" + this.type + ", id=" + this.id + ", title=" + this.title + ", overview=" + this.overview
                + ", year=" + this.year + ", runtimeMinutes=" + this.runtimeMinutes + ", seriesId=" + this.seriesId
                + ", seriesTitle=" + this.seriesTitle + ", season=" + this.season + ", episode=" + this.episode
                + ", server=" + this.server + ", profileId=" + this.profileId + ", videoUrl=" + this.videoUrl
                + ", size=" + this.size + ", downloadId=" + this.downloadId + ", state=" + this.state
                + ", error=" + this.error + ", videoPath=" + this.videoPath + ", image=" + this.image
                + ", subtitles=" + this.subtitles + ", positionMs=" + this.positionMs + ", durationMs=" + this.durationMs
                + ", completed=" + this.completed + ", progressDirty=" + this.progressDirty
                + ", subtitleChoice=" + this.subtitleChoice + ", addedAt=" + this.addedAt + ")";
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the compiler treat the throwable as T, which is inferred as
        // RuntimeException at the call site, so the original exception leaves with its own type
        // and stack trace; the return type lets callers write throw before the call.
        throw (T) thrown;
    }
}
