/*
 * Handles a tap in the audio track dialog. It maps the tapped row to a track id from the list the
 * dialog was built from, records that id on the activity and selects it on the player. It shows a
 * short toast if the player rejects the id.
 */
package app.lanreza;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.util.List;

import org.lorrarex.lanreza.PlayerActivity;
import org.lorrarex.lanreza.R;
import kotlin.Pair;

public final class AudioTrackSelectListener implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;
    public final Object tracks;
    public final MediaPlayer player;

    public AudioTrackSelectListener(PlayerActivity activity, List tracks, MediaPlayer player) {
        this.activity = activity;
        this.tracks = tracks;
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MediaPlayer mediaPlayer = this.player;
        // which is the row position. With tracks whose ids are [1, 3], tapping row 1 gives id 3.
        int trackId = ((Number) ((Pair) ((List) this.tracks).get(which)).getFirst()).intValue();
        PlayerActivity playerActivity = this.activity;
        // The id is stored before selectTrack, so it is kept even if selection fails, and
        // PlayerPreparedListener tries it again on the next prepare.
        playerActivity.audioTrack = trackId;
        try {
            mediaPlayer.selectTrack(trackId);
        } catch (RuntimeException e) {
            Toast.makeText(playerActivity, R.string.player_audio_error, Toast.LENGTH_SHORT).show();
        }
        // The dialog closes whether or not the selection succeeded.
        dialog.dismiss();
    }
}
