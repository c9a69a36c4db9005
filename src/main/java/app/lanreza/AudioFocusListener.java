/*
 * Pauses playback whenever audio focus is lost, and also clears the activity's focus flag when the
 * loss is permanent.
 */
package app.lanreza;

import android.media.AudioManager;

import org.lorrarex.lanreza.PlayerActivity;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final PlayerActivity activity;

    public AudioFocusListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        PlayerActivity playerActivity = this.activity;
        // -3 (transient loss, may duck) and -2 (transient loss) only pause. -1 (permanent loss)
        // also sets audioFocusHeld to false. Gains and all other values are ignored.
        if (focusChange != -3 && focusChange != -2) {
            if (focusChange != -1) {
                return;
            }
            playerActivity.audioFocusHeld = false;
            playerActivity.pause();
            return;
        }
        playerActivity.pause();
    }
}
