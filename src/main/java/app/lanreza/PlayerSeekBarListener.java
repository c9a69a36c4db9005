/*
 * Connects the player's seek bar to PlayerActivity. The bar's progress is in seconds and is
 * converted to milliseconds for the position text and for seekTo. When a drag starts, the listener
 * sets the activity's seeking flag and cancels the pending hide of the controls, so drag updates
 * change only the label. When the drag ends, it clears the flag, makes one seek to the released
 * position and shows the controls again.
 */
package app.lanreza;

import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import org.lorrarex.lanreza.PlayerActivity;

public final class PlayerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerActivity activity;

    public PlayerSeekBarListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        PlayerActivity playerActivity = this.activity;
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        // Changes not made by the user are ignored, so setting the bar's progress from code never
        // causes a seek.
        if (!z) {
            return;
        }
        TextView textView = playerActivity.positionText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("positionText");
            throw null;
        }
        // Progress is in seconds, so a value of 90 becomes 90000 ms, and formatDuration shows that
        // same value.
        long positionMs = i * 1000L;
        textView.setText(OfflineLibrary.formatDuration(positionMs));
        // While the thumb is dragged, the seek is done on release
        if (!playerActivity.seeking) {
            playerActivity.seekTo(positionMs);
        }
        playerActivity.showControls();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        PlayerActivity playerActivity = this.activity;
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        playerActivity.seeking = true;
        Handler handler = playerActivity.handler;
        // Cancelling the hide runnable keeps the controls on screen for the whole drag.
        handler.removeCallbacks(playerActivity.hideControlsTask);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        PlayerActivity playerActivity = this.activity;
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        playerActivity.seeking = false;
        playerActivity.seekTo(seekBar.getProgress() * 1000L);
        playerActivity.showControls();
    }
}
