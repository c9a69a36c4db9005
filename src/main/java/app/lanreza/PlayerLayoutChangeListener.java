/*
 * Fits the video surface again whenever the player's root view changes size, as VideoSizeListener
 * does when the video's own size changes.
 */
package app.lanreza;

import android.view.View;

import org.lorrarex.lanreza.PlayerActivity;

public final class PlayerLayoutChangeListener implements View.OnLayoutChangeListener {
    public final PlayerActivity activity;

    public PlayerLayoutChangeListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            this.activity.updateSurfaceSize();
        }
    }
}
