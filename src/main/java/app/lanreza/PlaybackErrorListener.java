/*
 * On any MediaPlayer error, logs the what and extra codes with the item key, shows a long toast
 * and closes the player screen.
 */
package app.lanreza;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import org.lorrarex.lanreza.PlayerActivity;
import org.lorrarex.lanreza.R;
import kotlin.jvm.internal.Intrinsics;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final PlayerActivity activity;

    public PlaybackErrorListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        PlayerActivity playerActivity = this.activity;
        OfflineItem offlineItem = playerActivity.item;
        if (offlineItem == null) {
            Intrinsics.throwUninitializedPropertyAccessException("item");
            throw null;
        }
        Log.e("Lanreza", "MediaPlayer error " + what + "/" + extra + " on " + offlineItem.key());
        Toast.makeText(playerActivity, R.string.player_error, Toast.LENGTH_LONG).show();
        playerActivity.finish();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and no next episode is launched.
        return true;
    }
}
