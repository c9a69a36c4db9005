/*
 * Runs one of several small background and UI-thread jobs, picked by the integer kind, with target
 * and payload cast to whatever that job needs. Kinds 0 to 3 deliver a result or message to a
 * DownloadResultHandler, and kinds 5 and 6 hand a payload to a callback. Kind 4 checks in-progress
 * offline downloads against the system DownloadManager, writes finished, failed or vanished ones
 * back through OfflineLibrary, and posts a progress map back to the main thread as kind 5. Kind 7
 * probes a server address and reports a verdict on the UI thread, and any other kind decodes a
 * downsampled image file for an ImageView.
 */
package app.lanreza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import org.lorrarex.lanreza.R
import org.lorrarex.lanreza.SetupActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.regex.Pattern
import javax.net.ssl.SSLException

// One Runnable for several small jobs, picked by [kind].
class BackgroundTask(
    val target: Any,
    val payload: Any?,
    val kind: Int,
) : Runnable {
    /**
     * A wrong kind for the given target or payload fails with a ClassCastException at the cast,
     * since nothing checks them beforehand.
     */
    override fun run() {
        when (kind) {
            // Kinds 0 to 2 all go to onDownloadFinished: a batch with no error, or no batch with
            // an error text, which for kind 2 is read from the Context passed as payload.
            0 -> (target as DownloadResultHandler).onDownloadFinished(payload as DownloadPlan, null)
            1 -> (target as DownloadResultHandler).onDownloadFinished(null, payload as String)
            2 -> (target as DownloadResultHandler).onDownloadFinished(null, (payload as Context).getString(R.string.download_bad_answer))
            3 -> (target as DownloadResultHandler).invoke(payload as String)
            4 -> {
                val context = target as Context
                val result = payload as DownloadsMapCallback
                // The library is read under OfflineLibrary.lock, and only rows still marked
                // "downloading" with a real id (0 or more) are checked, so items whose download
                // was never enqueued (id -1) are skipped.
                val downloading = synchronized(OfflineLibrary.lock) { OfflineLibrary.getItems(context) }
                    .filter { it.state == "downloading" && it.downloadId >= 0 }

                // With nothing in progress the system DownloadManager isn't queried at all, and an
                // empty map is posted.
                val progressByKey: Map<String, DownloadProgress> = if (downloading.isEmpty()) {
                    emptyMap()
                } else {
                    val byId = HashMap<Long, DownloadStatus>()

                    // Any exception during the query, including a missing column from
                    // getColumnIndexOrThrow, is kept as the fault, and in that case no item is
                    // updated.
                    val fault: Exception? = try {
                        val manager =
                            context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                        manager.query(
                            android.app.DownloadManager.Query()
                                .setFilterById(*downloading.map { it.downloadId }.toLongArray()),
                        )?.use { c ->
                            while (c.moveToNext()) {
                                // Rows are keyed by the manager's id so each library item can find
                                // its own row below, and an id the manager no longer returns stays
                                // absent from the map.
                                byId[c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_ID))] =
                                    DownloadStatus(
                                        status = c.getInt(c.getColumnIndexOrThrow(
                                            android.app.DownloadManager.COLUMN_STATUS)),
                                        reason = c.getInt(c.getColumnIndexOrThrow(
                                            android.app.DownloadManager.COLUMN_REASON)),
                                        soFar = c.getLong(c.getColumnIndexOrThrow(
                                            android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                                        total = c.getLong(c.getColumnIndexOrThrow(
                                            android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                                        localUri = c.getString(c.getColumnIndexOrThrow(
                                            android.app.DownloadManager.COLUMN_LOCAL_URI)),
                                    )
                            }
                        }
                        null
                    } catch (error: Exception) {
                        error
                    }

                    if (fault != null) {
                        Log.e("Lanreza", "Couldn't read the downloads' state", fault)
                        emptyMap()
                    } else {
                        val answer = HashMap<String, DownloadProgress>()

                        for (item in downloading) {
                            val status = byId[item.downloadId]

                            when {
                                // The system no longer knows this download.
                                status == null -> {
                                    // The library row is updated with code 2 and the
                                    // download_cancelled text. Codes 2 and 3 here are paired with
                                    // a message text and a finished file respectively.
                                    OfflineLibrary.updateItem(
                                        context,
                                        item.key(),
                                        ItemUpdate(2, context.getString(R.string.download_cancelled)),
                                    )
                                }

                                status.status == android.app.DownloadManager.STATUS_SUCCESSFUL -> {
                                    // The manager's local URI is turned into a file path. A null
                                    // URI or a URI with no path leaves file null, which counts as
                                    // incomplete.
                                    val file = status.localUri?.let { Uri.parse(it).path }?.let(::File)
                                    // Only a file at the expected size counts as complete;
                                    // anything else is deleted.
                                    val complete =
                                        file != null && file.isFile && file.length() == item.size
                                    if (complete) {
                                        OfflineLibrary.updateItem(
                                            context,
                                            item.key(),
                                            ItemUpdate(3, file),
                                        )
                                    } else {
                                        // For example, with item.size 1000 and a 900-byte file,
                                        // the file is deleted and the row gets code 2 with
                                        // download_incomplete.
                                        file?.delete()
                                        OfflineLibrary.updateItem(
                                            context,
                                            item.key(),
                                            ItemUpdate(
                                                2,
                                                context.getString(R.string.download_incomplete),
                                            ),
                                        )
                                    }
                                }

                                status.status == android.app.DownloadManager.STATUS_FAILED -> {
                                    // For HTTP failures the manager's reason column holds the HTTP
                                    // status code, so 401, 403, 404 and other 4xx and 5xx codes
                                    // are matched as plain numbers after the manager's own error
                                    // constants.
                                    val saved = when (status.reason) {
                                        android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE ->
                                            context.getString(R.string.download_no_space)

                                        android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND ->
                                            context.getString(R.string.download_no_storage)

                                        401, 403 ->
                                            context.getString(R.string.download_logged_out)

                                        404 ->
                                            context.getString(R.string.download_gone)

                                        // Any other HTTP error status.
                                        in 400..599 ->
                                            context.getString(
                                                R.string.download_http_error,
                                                status.reason,
                                            )
                                        else -> context.getString(R.string.download_failed)
                                    }
                                    OfflineLibrary.updateItem(
                                        context,
                                        item.key(),
                                        ItemUpdate(2, saved),
                                    )
                                }

                                else -> {
                                    // Falls back to the announced size when the manager has no total.
                                    val total =
                                        if (status.total > 0) status.total else item.size
                                    // Pending, running and paused downloads end up here. For
                                    // example, soFar 5000 with a total of -1 and item.size 20000
                                    // gives DownloadProgress(5000, 20000, false).
                                    answer[item.key()] = DownloadProgress(
                                        status.soFar, total, status.status == android.app.DownloadManager.STATUS_PAUSED,
                                    )
                                }
                            }
                        }
                        answer
                    }
                }
                // The map is handed back on the main thread through a kind-5 task, which calls
                // invoke on the callback.
                OfflineManager.mainHandler.post(BackgroundTask(result, progressByKey, 5))
            }
            5 -> (target as DownloadsMapCallback).invoke(payload)
            6 -> (target as ItemUpdate).invoke(payload as String)
            7 -> {
                // For kind 7, target is the server base address and payload is the SetupActivity
                // that gets the verdict.
                val server = target as String
                val activity = payload as SetupActivity

                var verdict: String? = null

                run {
                    // An address that can't be parsed, such as one with no scheme, fails here, and
                    // return@run leaves the lambda with only the verdict set.
                    val connection = try {
                        (URL("$server/api/session").openConnection() as HttpURLConnection)
                    } catch (error: IOException) {
                        verdict = "That isn't a valid address."
                        return@run
                    }
                    try {
                        // Both timeouts are 6 seconds, so an address that never answers ends up in
                        // the SocketTimeoutException branch below.
                        connection.connectTimeout = 6000
                        connection.readTimeout = 6000
                        // A redirect counts as a wrong answer, not something to follow.
                        connection.instanceFollowRedirects = false
                        connection.setRequestProperty("Accept", "application/json")
                        // Reading the response code sends the request, so a DNS, TLS or connection
                        // failure is thrown here and caught by the matching catch below.
                        val answer = connection.responseCode

                        if (answer != HttpURLConnection.HTTP_OK) {
                            verdict = "Something answered at this address, but it isn't Lanreza (HTTP $answer)."
                            return@run
                        }
                        // Only a sample is needed; the answer can be long.
                        val body = ByteArray(4096)
                        // The loop reads until the 4096-byte buffer is full or the stream ends
                        // (read returns -1), because a single read may return fewer bytes than
                        // asked for.
                        var filled = 0
                        connection.inputStream.use { input ->
                            while (filled < body.size) {
                                val count = input.read(body, filled, body.size - filled)
                                if (count < 0) break
                                filled += count
                            }
                        }
                        // After optional whitespace, the sampled body must open with "{" and
                        // contain a "loggedIn" key whose value is true or false, within the first
                        // 4096 bytes. DOTALL lets ".*" cross newlines in pretty-printed JSON.
                        val answerOpensWithTheFieldTheServerAlwaysSends =
                            Pattern.compile(
                                "^\\s*\\{.*\"loggedIn\"\\s*:\\s*(true|false)",
                                Pattern.DOTALL,
                            )
                                .matcher(String(body, 0, filled, Charsets.UTF_8))
                                .find()
                        if (!answerOpensWithTheFieldTheServerAlwaysSends) {
                            verdict = "Something answered at this address, but it isn't Lanreza."
                            return@run
                        }
                    } catch (handshake: SSLException) {
                        // The more specific IOException subclasses are caught before the general
                        // IOException so each one gets its own message.
                        verdict = "The server's HTTPS certificate isn't trusted by this device."
                    } catch (unknownHost: UnknownHostException) {
                        verdict = "This name isn't known on your network. Try the server's IP address."
                    } catch (timeout: SocketTimeoutException) {
                        verdict = "No answer from this address. Check it, and that this device is on the same network."
                    } catch (error: IOException) {
                        verdict = "Couldn't connect: ${error.message ?: error.javaClass.simpleName}. Check the address and the port, and that the server is running."
                    } finally {
                        // This also runs on the early return@run exits inside the try, so the
                        // connection is always released once it has been opened.
                        connection.disconnect()
                    }
                }
                // The verdict is shown on the UI thread; null means the server answered as expected.
                activity.runOnUiThread(DownloadBatchTask(activity, verdict, server, 1))
            }
            else -> {
                // For the remaining kinds, target is the image file path and payload is the
                // ImageView, which shadows the class's target property from here on.
                val imagePath = target as String
                val target = payload as ImageView

                // The first decode reads only the image size without allocating pixels. For a
                // missing or unreadable file outWidth is not positive, so no picture is decoded
                // and null is posted.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(imagePath, options)

                var picture: Bitmap? = null
                if (options.outWidth > 0) {
                    // The sample size is the first power of two that brings the width under 720.
                    // For example, a width of 2000 gives 2000, then 1000, then 500, so the ratio
                    // is 4.
                    val ratio = generateSequence(1) { it * 2 }
                        .firstOrNull { options.outWidth / it < 360 * 2 } ?: 1
                    picture = BitmapFactory.decodeFile(
                        imagePath,
                        BitmapFactory.Options().apply { inSampleSize = ratio },
                    )
                }
                // The decoded bitmap, or null, goes to the main thread together with the path and
                // the view.
                ImageLoader.mainHandler.post(DownloadBatchTask(picture, imagePath, target, 2))
            }
        }
    }
}
