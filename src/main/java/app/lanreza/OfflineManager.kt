/*
 * Groups the offline helpers: enqueuing a video with the system DownloadManager, reporting free
 * space, reading a server item into a PlanEntry, and two-way progress sync. parseItem and
 * enqueueDownload both require the video URL to be a plain path on the server. syncProgress sends
 * dirty local progress and pulls server progress for clean items, limited to the server and
 * profile in the current session. refreshIfStale throttles syncProgress to one run per minute on a
 * single-thread executor, and the shared main-thread handler is used for posting results back.
 */
package app.lanreza

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import api.ServerClient
import org.json.JSONException
import org.json.JSONObject
import org.lorrarex.lanreza.R
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object OfflineManager {
    /**
     * For example, an episode of "Show", season 1 episode 2, titled "Pilot" gives "Show · S1 E2 ·
     * Pilot". Movies and episodes without a series title get only their own title.
     */
    @JvmStatic
    fun episodeTitle(item: OfflineItem): String =
        if (item.type == "episode" && item.seriesTitle != null) {
            "${item.seriesTitle} · S${item.season} E${item.episode} · ${item.title}"
        } else {
            item.title
        }

    /**
     * Hands the item's video to the system download manager. Returns the download id it gave,
     * together with what the probe request returned.
     */
    @JvmStatic
    @Throws(HttpStatusException::class)
    fun enqueueDownload(
        context: Context,
        serverBase: String,
        cookie: String?,
        item: OfflineItem,
    ): Pair<Long, Long?> {
        val videoPath = item.videoUrl
        // A null directory means shared storage isn't available, so the download can't start.
        val dir =
            context.getExternalFilesDir("offline") ?: throw IllegalStateException("No storage")

        // Probe the video with a one-byte range request first.
        val position = ServerClient(serverBase, cookie)
            .request(
                videoPath, null, mapOf("Range" to "bytes=0-0"),
                ResultMapper(9),
            ) as Long?

        item.computeShortId().let { shortId -> File(dir, shortId).apply { mkdirs() }; File(dir, "$shortId/video.mp4").delete() }

        // Only a plain path on this server may be fetched.
        requireLocalAbsPath(videoPath)

        // The download URL is the server base followed by the checked path, and the file lands in
        // "offline/<shortId>/video.mp4" under app-specific external storage.
        val request = DownloadManager.Request(Uri.parse("$serverBase$videoPath"))
            .setTitle(episodeTitle(item))
            .setDescription(context.getString(R.string.app_name))
            .setMimeType("video/mp4")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(
                context,
                "offline",
                "${item.computeShortId()}/video.mp4",
            )
            .setAllowedOverRoaming(false)
            // The manager makes its own request, so it needs the session cookie.
            .apply {
                // A null or empty cookie sends no Cookie header at all.
                if (!cookie.isNullOrEmpty()) {
                    addRequestHeader("Cookie", cookie)
                }
                setVisibleInDownloadsUi(false)
            }

        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val id = manager.enqueue(request)
        // The first value is the DownloadManager id that background checks later look up, and the
        // second is whatever the probe request returned.
        return Pair(id, position)
    }

    /** Free bytes in the offline folder, or null when the device can't say. */
    fun availableBytes(context: Context): Long? {
        // Returns null when external storage isn't available. The folder is created first so
        // StatFs gets a path that exists, and an IllegalArgumentException from StatFs also gives
        // null.
        val dir = context.getExternalFilesDir("offline") ?: return null
        dir.mkdirs()
        return try {
            StatFs(dir.path).availableBytes
        } catch (ignored: IllegalArgumentException) {
            null
        }
    }

    /** Reads one watchable item of the server's answer. */
    @JvmStatic
    @Throws(HttpStatusException::class, JSONException::class)
    fun parseItem(item: JSONObject, serverBase: String, profileId: Long): PlanEntry {
        val type = item.getString("type")
        // Any type other than "movie" or "episode" fails with IllegalArgumentException, and a
        // missing required field fails with JSONException.
        require(type == "movie" || type == "episode")
        val series = item.optJSONObject("series")
        val progress = item.optJSONObject("progress")
        val video = item.getJSONObject("video")
        val remote = video.getString("url")
        requireLocalAbsPath(remote)
        // A new entry starts as "downloading" with downloadId -1, which background status checks
        // skip until a real id is stored. Seconds become milliseconds, for example 12.5 s becomes
        // 12500 ms, and absent progress gives 0 with completed false.
        return PlanEntry(
            OfflineItem(
                type,
                item.getString("id"),
                item.getString("title"),
                OfflineLibrary.optString(item, "overview"),
                OfflineLibrary.optInteger(item, "year"),
                OfflineLibrary.optInteger(item, "runtimeMinutes"),
                series?.getString("id"),
                series?.getString("title"),
                OfflineLibrary.optInteger(item, "season"),
                OfflineLibrary.optInteger(item, "episode"),
                serverBase,
                profileId,
                remote,
                video.getLong("size"),
                -1L,
                "downloading",
                null,
                null,
                null,
                emptyList<OfflineSubtitle>(),
                ((progress?.optDouble("positionSeconds") ?: 0.0) * 1000).toLong(),
                ((progress?.optDouble("durationSeconds") ?: 0.0) * 1000).toLong(),
                progress?.optBoolean("completed") ?: false,
                false,
                -1,
                System.currentTimeMillis(),
            ),
            OfflineLibrary.optString(item, "image"),
            item.optJSONArray("subtitles")?.let { array -> List(array.length()) { array.getJSONObject(it) } } ?: emptyList<JSONObject>(),
        )
    }

    /** Accepts only a path on the server itself, with no whitespace or control characters. */
    private fun requireLocalAbsPath(path: String) {
        if (path.startsWith("/") && !path.startsWith("//") &&
            path.none { it.isWhitespace() || Character.isISOControl(it) }
        ) {
            return
        }
        throw HttpStatusException(0, "The server gave an address that isn't on it.")
    }

    /**
     * Writes locally watched progress back to the server, and takes the server's progress for
     * the items that have no local changes.
     */
    @JvmStatic
    @Throws(UnsupportedEncodingException::class, HttpStatusException::class, JSONException::class)
    fun syncProgress(context: Context, serverBase: String, cookie: String?) {
        // Only items downloaded from this server are synced. The library is read under the shared
        // lock.
        val mine = synchronized(OfflineLibrary.lock) { OfflineLibrary.getItems(context) }.filter { it.server == serverBase }
        if (mine.isEmpty()) {
            return
        }

        val client = ServerClient(serverBase, cookie)
        val session = client.getJson("/api/session")
        // Returns quietly when there is no logged-in session or profile, so no item is changed.
        if (!session.optBoolean("loggedIn") || session.isNull("profileId")) {
            return
        }
        val activeProfile = session.getLong("profileId")
        // Items saved under another profile are left untouched.
        for (item in mine.filter { it.profileId == activeProfile }) {
            // Spaces as %20, not the form encoding's "+".
            val path = "/api/progress/" +
                URLEncoder.encode(item.id, "UTF-8").replace("+", "%20")
            if (item.progressDirty) {
                // Nothing is sent without a known duration.
                if (item.durationMs <= 0) {
                    // The item stays dirty and is tried again on a later sync.
                    continue
                }
                try {
                    client.request(
                        path,
                        JSONObject()
                            .put("position_seconds", item.positionMs / 1000.0)
                            .put("duration_seconds", item.durationMs / 1000.0)
                            .put("completed", item.completed),
                        emptyMap(),
                        ResultMapper(client, 7),
                    )
                } catch (error: HttpStatusException) {
                    // The server doesn't know this item any more.
                    if (error.code != 404) {
                        throw error
                    }
                }
                // After a successful send, or a 404, the row is updated with code 4 and the item
                // as it was read.
                OfflineLibrary.updateItem(
                    context,
                    item.key(),
                    ItemUpdate(4, item),
                )
            } else {
                val server: JSONObject
                try {
                    server = client.getJson(path)
                } catch (error: HttpStatusException) {
                    // No record on the server.
                    val absentRecord = error.code == 404 || error.code == 400
                    if (!absentRecord) {
                        throw error
                    }
                    continue
                }
                // Missing fields default to 0 seconds and not completed.
                val seconds = server.run { optDouble("position_seconds", 0.0) }
                val duration = server.optDouble("duration_seconds", 0.0)
                val completed = server.optBoolean("completed")

                // Server values are stored in milliseconds, for example 90.5 s becomes 90500.
                OfflineLibrary.updateItem(
                    context,
                    item.key(),
                    ProgressUpdate((seconds * 1000).toLong(), (duration * 1000).toLong(), completed, 1),
                )
            }
        }
    }

    private const val REFRESH_INTERVAL_MS = 60_000L
    /**
     * A single thread makes sync runs go one after another and never overlap.
     */
    @JvmField
    val syncExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    val downloadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Runs the downloads screen's progress polls. */
    @JvmField
    val progressExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Work done off the main thread posts its results back through this handler.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The value is volatile so a refresh time set on one thread is seen on others. It uses
     * elapsedRealtime, so changes to the wall clock don't affect the throttle.
     */
    @Volatile var lastRefreshMillis = 0L

    /** Runs a progress sync in the background, at most once per [REFRESH_INTERVAL_MS]. */
    fun refreshIfStale(
        activity: Activity,
        serverBase: String,
        cookie: String?,
        onChanged: DeferredValue? = null,
    ) {
        val now = SystemClock.elapsedRealtime()
        // For example, a last refresh at 100000 ms and now at 130000 ms is 30000 ms apart, which
        // is under 60000, so nothing runs.
        if (now - lastRefreshMillis < REFRESH_INTERVAL_MS) {
            return
        }
        // The time is stored before the sync runs, so a sync that fails still holds off the next
        // one for a full interval.
        lastRefreshMillis = now
        // The task gets only the application context, so the Activity isn't kept alive by queued
        // work.
        val appContext = activity.applicationContext
        syncExecutor.execute(ProgressSyncTask(appContext, serverBase, cookie, onChanged))
    }

}
