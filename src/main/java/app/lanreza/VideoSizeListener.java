/*
 * Copies each new video width and height the player reports onto the activity, then has it
 * recompute the surface size. It runs again whenever the player reports a change.
 */
package app.lanreza;

import android.media.MediaPlayer;

import org.lorrarex.lanreza.PlayerActivity;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final PlayerActivity activity;

    public VideoSizeListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        PlayerActivity playerActivity = this.activity;
        playerActivity.videoWidth = width;
        playerActivity.videoHeight = height;
        playerActivity.updateSurfaceSize();
    }
}
