/*
 * Posted by LoadTracksTask on the player's handler: applies the parsed cues only while their track
 * is still the chosen one, then refreshes the subtitle text shown.
 */
package app.lanreza;

import java.util.List;

import org.lorrarex.lanreza.PlayerActivity;

public final class SubtitlesLoadedTask implements Runnable {
    public final PlayerActivity activity;
    public final int track;
    public final List cues;

    public SubtitlesLoadedTask(PlayerActivity activity, int track, List cues) {
        this.activity = activity;
        this.track = track;
        this.cues = cues;
    }

    @Override
    public final void run() {
        PlayerActivity playerActivity = this.activity;
        // A track chosen after this one was loaded wins.
        if (playerActivity.subtitleTrack != this.track) {
            return;
        }
        playerActivity.cues = this.cues;
        playerActivity.updatePosition();
    }
}
