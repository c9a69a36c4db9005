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
        // A transient loss, with or without ducking, only pauses. A permanent loss also sets
        // audioFocusHeld to false. Gains and all other values are ignored.
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS) {
                return;
            }
            playerActivity.audioFocusHeld = false;
            playerActivity.pause();
            return;
        }
        playerActivity.pause();
    }
}
