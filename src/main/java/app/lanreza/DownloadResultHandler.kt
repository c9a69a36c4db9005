/*
 * Turns the result of a background download preparation into feedback on the main activity: an
 * error dialog, a toast explaining why nothing was selected, a refusal when storage is short, or a
 * confirmation dialog whose positive button hands the batch to ConfirmClickListener. As a (String)
 * -> Unit, the same instance also serves as a text callback that shows each message as a long
 * toast.
 */
package app.lanreza

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.text.format.Formatter
import android.widget.Toast
import org.lorrarex.lanreza.MainActivity
import org.lorrarex.lanreza.R

class DownloadResultHandler(
    @JvmField val activity: MainActivity,
) : (String) -> Unit {
    fun onDownloadFinished(result: DownloadPlan?, failure: String?) {
        // The flag is reset before the finishing check, so the guard in
        // MainWebViewClient.shouldOverrideUrlLoading is lifted even when no UI can be shown.
        activity.suspended = false
        if (activity.isFinishing || activity.isDestroyed) return

        // A null result ends here with the failure text, or with a generic message when that is
        // null too.
        val batch =
            result ?: run {
                activity.showMessage(
                    activity.getString(R.string.download_title),
                    failure ?: activity.getString(R.string.download_failed),
                )
                return
            }
        val selected = batch.items
        val unavailable = batch.missingCount
        val archived = batch.downloadedCount
        // With nothing selected, the toast picks one reason in a fixed order: downloadedCount wins
        // over missingCount, and the generic text appears only when both are zero.
        if (selected.isEmpty()) {
            Toast.makeText(
                    activity,
                    when {
                        archived > 0 -> activity.getString(R.string.download_already)
                        unavailable > 0 -> activity.getString(R.string.download_missing_file)
                        else -> activity.getString(R.string.download_nothing)
                    },
                    Toast.LENGTH_LONG,
                )
                .show()
            return
        }

        // Estimate the size before offering the explicit confirmation dialog.
        val formattedTotal = Formatter.formatShortFileSize(activity, batch.totalSize())
        // A null reading means free space couldn't be determined, and that stops the flow instead
        // of guessing.
        val storageBytes = OfflineManager.availableBytes(activity)
        if (storageBytes == null) {
            activity.showMessage(
                activity.getString(R.string.download_title),
                activity.getString(R.string.download_no_storage),
            )
            return
        }
        val required = batch.totalSize()
        // 200 MB must stay free after the download.
        val reserved = 200L * 1024L * 1024L
        // Free space minus 200 MiB is the budget. With 1 GiB free (1073741824 bytes), the batch
        // may be at most 864026624 bytes. Below 200 MiB free the budget goes negative, so any
        // non-empty batch is refused.
        if (required > storageBytes - reserved) {
            activity.showMessage(
                activity.getString(R.string.download_title),
                activity.getString(
                    R.string.download_not_enough_space,
                    formattedTotal,
                    Formatter.formatShortFileSize(activity, storageBytes),
                ),
            )
            return
        }

        // A single item is named by its episode title. For several items, the first item's series
        // title, or its own title when that is null, stands for the whole batch.
        val title =
            if (selected.size == 1) {
                val first = selected.first().item
                activity.getString(R.string.download_confirm_one, OfflineManager.episodeTitle(first), formattedTotal)
            } else {
                val seriesName = selected.first().item.seriesTitle ?: selected.first().item.title
                activity.resources.getQuantityString(
                    R.plurals.download_confirm_many,
                    selected.size,
                    selected.size,
                    seriesName,
                    formattedTotal,
                )
            }

        val notices = mutableListOf<String>()
        if (archived > 0) {
            notices += activity.resources.getQuantityString(R.plurals.download_skipped, archived, archived)
        }
        if (unavailable > 0) {
            notices += activity.resources.getQuantityString(R.plurals.download_unavailable, unavailable, unavailable)
        }
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.isActiveNetworkMetered) {
            notices += activity.getString(R.string.download_metered)
        }
        // Show the free space left once the download is done.
        notices += activity.getString(
            R.string.download_free_after,
            Formatter.formatShortFileSize(activity, storageBytes - batch.totalSize()),
        )
        // Cancel has a null listener, so dismissing only closes the dialog and nothing is passed
        // on.
        AlertDialog.Builder(activity)
            .setTitle(R.string.download_title)
            .setMessage(title + "\n\n" + notices.joinToString("\n"))
            .setPositiveButton(R.string.download_action, ConfirmClickListener(activity, batch, 1))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun invoke(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }
}
