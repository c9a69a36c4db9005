/*
 * Finishes setting up the player screen once the MediaPlayer reports it is prepared. It marks the
 * activity prepared, hides the loading view and sizes the seek bar and duration label from the
 * media length. It shows the audio button only when there is more than one track, reapplies the
 * stored audio track and resumes at the saved position. It then either starts playback or just
 * refreshes the position display, and finally queues the activity's position updater on its
 * handler.
 */
package app.lanreza;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import org.lorrarex.lanreza.PlayerActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PlayerActivity activity;

    public PlayerPreparedListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        Intrinsics.checkNotNull(mp);
        PlayerActivity playerActivity = this.activity;
        Runnable positionUpdater = playerActivity.positionUpdater;
        Handler handler = playerActivity.handler;
        playerActivity.prepared = true;
        View view = playerActivity.loadingView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loading");
            throw null;
        }
        view.setVisibility(View.GONE);
        long max = mp.getDuration();
        // getDuration can report a negative value when the length is unknown, so it is clamped to
        // 0 to keep the seek bar maximum and the label from going negative.
        if (max < 0) {
            max = 0;
        }
        playerActivity.duration = max;
        ProgressBar progressBar = playerActivity.seekBar;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("seek");
            throw null;
        }
        // The seek bar counts whole seconds, so a 5,430,000 ms duration gives a maximum of 5430.
        progressBar.setMax((int) (max / 1000));
        // setMax resets the key step to max / 20 when that is larger, so the 10-second step that
        // onCreate set is set again here.
        playerActivity.seekBar.setKeyProgressIncrement(10);
        TextView textView = playerActivity.durationText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("durationText");
            throw null;
        }
        textView.setText(OfflineLibrary.formatDuration(playerActivity.duration));
        List tracks = PlayerActivity.getAudioTracks(mp);
        View view2 = playerActivity.audioButton;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("audioButton");
            throw null;
        }
        // A single-track file hides the audio button.
        view2.setVisibility(tracks.size() > 1 ? View.VISIBLE : View.GONE);
        // Restore the previously chosen audio track if the player still offers it
        if (playerActivity.audioTrack >= 0 && !tracks.isEmpty()) {
            Iterator it = tracks.iterator();
            while (it.hasNext()) {
                // The stored value is matched against the ids the player lists now, so an id the
                // player no longer offers is never passed to selectTrack.
                if (((Number) ((Pair) it.next()).getFirst()).intValue() == playerActivity.audioTrack) {
                    mp.selectTrack(playerActivity.audioTrack);
                    break;
                }
            }
        }
        long duration = playerActivity.duration;
        long resumeAt = playerActivity.position;
        // Only a position strictly inside the media is sought. At 0 there is nothing to seek, and
        // a position equal to the duration (as CompletionListener stores) starts again from the
        // beginning.
        if (1 <= resumeAt && resumeAt < duration) {
            mp.seekTo((int) resumeAt);
        }
        if (playerActivity.playing) {
            playerActivity.play();
        } else {
            playerActivity.updatePosition();
        }
        // Any pending copy is removed before posting, so a repeated prepare never leaves two
        // updater loops running on the handler.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }
}
