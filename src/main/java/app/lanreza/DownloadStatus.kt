/*
 * One row of the system DownloadManager, as BackgroundTask's download poll reads it.
 */
package app.lanreza

class DownloadStatus(
    val status: Int,
    val reason: Int,
    val soFar: Long,
    val total: Long,
    val localUri: String?,
)
