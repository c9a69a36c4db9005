/*
 * Wraps an activity as a zero-argument callback whose kind picks the work: kind 0 refreshes a
 * downloads list only while it is resumed and returns Unit, and any other kind returns the
 * player's audio manager.
 */
package app.lanreza

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import org.lorrarex.lanreza.DownloadsActivity
import org.lorrarex.lanreza.PlayerActivity

class DeferredValue(
    private val activity: Activity,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        // Refresh the downloads list if it is on screen.
        0 -> {
            val act = activity as DownloadsActivity
            if (act.resumed) act.refreshList()
            Unit
        }
        // The player's audio manager.
        else -> {
            val act = activity as PlayerActivity
            act.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
    }
}
