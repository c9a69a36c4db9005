/*
 * Lists the offline library in a sorted ListView with a summary line, and gives each entry a menu
 * of actions chosen by its state. The list is reloaded under OfflineLibrary.lock on every resume,
 * by a task posted on the main handler, and by the stale-data refresh, whose DeferredValue
 * callback redraws only while resumed is true. Deletion clears the DownloadManager entry, the
 * external and internal files, then rewrites the library without the entry's key.
 */
package org.lorrarex.lanreza

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.lanreza.ActivityClickListener
import app.lanreza.ChoiceClickListener
import app.lanreza.DeferredValue
import app.lanreza.DownloadAction
import app.lanreza.DownloadItemClickListener
import app.lanreza.DownloadItemLongClickListener
import app.lanreza.DownloadsAdapter
import app.lanreza.OfflineItem
import app.lanreza.OfflineLibrary
import app.lanreza.OfflineManager
import app.lanreza.PollRunnable
import app.lanreza.ResultMapper
import java.io.File

class DownloadsActivity : Activity() {
    lateinit var list: ListView
    lateinit var emptyView: TextView
    lateinit var summaryView: TextView
    val adapter = DownloadsAdapter(this)
    /**
     * Sorted snapshot that refreshList replaces as a whole; Menu-key lookups index into it by list
     * position.
     */
    @JvmField var items: List<OfflineItem> = emptyList()
    @JvmField var progress: Map<String, Any> = emptyMap()
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Posted on handler in onResume and removed in onPause, so it is not left queued once the
     * activity is paused.
     */
    val refreshTask = PollRunnable(this, 0)
    /**
     * Read by DeferredValue kind 0, so a refresh that finishes after onPause does not touch the
     * list.
     */
    @JvmField var resumed = false
    /** Counts calls to [onResume]. */
    @JvmField var resumeCount = 0

    fun showItemMenu(item: OfflineItem) {
        val actions = mutableListOf<Pair<String, () -> Any?>>()
        // Entries depend on state: a finished item at resume position 0 gets Play and Delete, and
        // one at position 90 gets Resume, Play from start and Delete. A downloading item gets only
        // Cancel, and any other state gets Retry and Delete.
        when (item.state) {
            "done" -> {
                actions.add(getString(if (OfflineLibrary.resumePosition(item) > 0) R.string.action_resume else R.string.action_play) to
                    DownloadAction(this, item, 0))
                if (OfflineLibrary.resumePosition(item) > 0) actions.add(getString(R.string.action_play_from_start) to
                    DownloadAction(this, item, 1))
                actions.add(getString(R.string.action_delete) to DownloadAction(this, item, 2))
            }
            "downloading" -> actions.add(getString(R.string.action_cancel_download) to
                DownloadAction(this, item, 3))
            else -> {
                actions.add(getString(R.string.action_retry) to DownloadAction(this, item, 4))
                actions.add(getString(R.string.action_delete) to DownloadAction(this, item, 5))
            }
        }
        AlertDialog.Builder(this)
            .setTitle(OfflineManager.episodeTitle(item))
            .setItems(actions.map { it.first }.toTypedArray(),
                ChoiceClickListener(0, actions))
            .show()
    }

    /** Removes a download, its files and its library record, then refreshes the list. */
    fun deleteItem(item: OfflineItem) {
        val key = item.key()
        // Look the record up again by key rather than trust [item].
        val current = synchronized(OfflineLibrary.lock) {
            OfflineLibrary.getItems(this)
        }.firstOrNull { it.key() == key }
        if (current != null) {
            val downloadId = current.downloadId
            // A negative id means there is no DownloadManager entry to remove; a failure there is
            // only logged, so the file and record cleanup below still runs.
            if (downloadId >= 0) {
                try {
                    (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).remove(downloadId)
                } catch (e: Exception) {
                    Log.w("Lanreza", "Couldn't remove the download from DownloadManager", e)
                }
            }
            current.videoPath?.let { File(it).delete() }
            // getExternalFilesDir returns null when shared storage is unavailable, and the
            // external folder is then skipped while the internal one is still removed.
            getExternalFilesDir("offline")?.let {
                File(it, current.computeShortId()).deleteRecursively()
            }
            File(File(filesDir, "offline"), current.computeShortId()).deleteRecursively()
            // The library is reloaded inside the lock before filtering, so entries changed since
            // the lookup above are written back as they now are.
            synchronized(OfflineLibrary.lock) {
                val updated = OfflineLibrary.getItems(this).filterNot { it.key() == key }
                OfflineLibrary.store(this, ArrayList(updated))
            }
        }
        // Runs even when no record matched the key, so a stale row drops out of the list.
        refreshList()
    }

    fun playItem(item: OfflineItem, fromStart: Boolean) {
        val file = item.videoPath?.let { File(it) }
        // Only an existing regular file is played; the player gets the key and flag, not the path.
        if (file == null || !file.isFile) {
            Toast.makeText(this, R.string.download_file_missing, Toast.LENGTH_LONG).show()
            return
        }
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("key", item.key())
            .putExtra("fromStart", fromStart))
    }

    fun refreshList() {
        // Ties are broken in order: series, then season, then episode, then time added.
        items = synchronized(OfflineLibrary.lock) { OfflineLibrary.getItems(this) }.sortedWith(
            compareBy<OfflineItem>(
                { ResultMapper(0).invoke(it) as Comparable<*> },
                { ResultMapper(1).invoke(it) as Comparable<*> },
                { ResultMapper(2).invoke(it) as Comparable<*> },
                { it.addedAt }))
        adapter.notifyDataSetChanged()

        val done = items.filter { it.state == "done" }
        val free = OfflineManager.availableBytes(this)
        // With no items the summary is blank. Otherwise it joins the count of finished items only,
        // their summed size and, when availableBytes gives a value, the free space, with " · "
        // between the parts.
        summaryView.text = if (items.isEmpty()) "" else {
            val parts = mutableListOf(
                resources.getQuantityString(R.plurals.downloads_count, done.size, done.size),
                Formatter.formatShortFileSize(this, done.sumOf { it.size }),
            )
            free?.let {
                parts.add(getString(R.string.downloads_free, Formatter.formatShortFileSize(this, it)))
            }
            parts.joinToString(" · ")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        list = findViewById(R.id.list)
        emptyView = findViewById(R.id.empty)
        summaryView = findViewById(R.id.summary)

        list.adapter = adapter
        list.emptyView = emptyView
        list.onItemClickListener =
            DownloadItemClickListener(this)
        list.onItemLongClickListener =
            DownloadItemLongClickListener(this)

        val openServer = findViewById<Button>(R.id.open_server)
        // Without a saved server the button is hidden, since there is no server to open.
        if (getSharedPreferences("lanreza", MODE_PRIVATE).getString("server", null) == null) {
            openServer.visibility = View.GONE
        } else {
            openServer.setOnClickListener(
                ActivityClickListener(this, 2))
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        refreshList()
        // Restart the periodic refresh.
        resumeCount++
        handler.removeCallbacks(refreshTask)
        handler.post(refreshTask)
        getSharedPreferences("lanreza", MODE_PRIVATE)
            .getString("server", null)
            ?.let {
                // The refresh is handed DeferredValue kind 0 as onChanged, which redraws only while
                // resumed.
                OfflineManager.refreshIfStale(this, it,
                    CookieManager.getInstance().getCookie(it), onChanged = DeferredValue(this, 0))
            }
        list.requestFocus()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        handler.removeCallbacks(refreshTask)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The Menu key opens the same item menu as a long tap.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // selectedItemPosition is -1 when nothing is selected, which fails the range check;
            // the key is consumed either way.
            val selected = list.selectedItemPosition
            if (selected in items.indices) showItemMenu(items[selected])
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
