/*
 * Single click listener shared by the player controls, where the fixed index picks the action. 0
 * opens the subtitle dialog, 1 opens the audio track dialog, 2 toggles the controls, 3 hides them
 * and 4 toggles play and pause. 5 seeks back ten seconds and every other index seeks forward ten
 * seconds. Both dialogs hand their row taps to the matching dialog listener, which must read the
 * rows in the same order they are built here.
 */
package app.lanreza;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.lorrarex.lanreza.PlayerActivity;
import org.lorrarex.lanreza.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class PlayerControlsClickListener implements View.OnClickListener {
    public final int index;
    public final PlayerActivity activity;

    public PlayerControlsClickListener(PlayerActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int i = this.index;
        boolean flag = false;
        PlayerActivity playerActivity = this.activity;
        switch (i) {
            case 0:
                // The "off" entry goes first, so every row is one past its subtitle index.
                // subtitleTrack -1 checks row 0, subtitle 0 checks row 1, and ChoiceClickListener
                // kind 1 subtracts the one again.
                Collection offEntry = CollectionsKt.listOf(playerActivity.getString(R.string.subtitles_off));
                OfflineItem offlineItem = playerActivity.item;
                if (offlineItem == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("item");
                    throw null;
                }
                Iterable subtitles = offlineItem.subtitles;
                ArrayList<String> subtitleNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(subtitles, 10));
                for (OfflineSubtitle offlineSubtitle : (Iterable<OfflineSubtitle>) subtitles) {
                    String lang = PlayerActivity.languageName(offlineSubtitle.language);
                    // When the language has no display name the label is used, and an empty label
                    // becomes null, so uniqueTrackLabels can receive null entries.
                    if (lang == null) {
                        lang = offlineSubtitle.label;
                        if (lang.length() == 0) {
                            lang = null;
                        }
                    }
                    subtitleNames.add(lang);
                }
                List subtitleLabels = playerActivity.uniqueTrackLabels(subtitleNames);
                ArrayList rows = new ArrayList(offEntry.size() + subtitleLabels.size());
                rows.addAll(offEntry);
                rows.addAll(subtitleLabels);
                new AlertDialog.Builder(playerActivity).setTitle(R.string.player_subtitles).setSingleChoiceItems((CharSequence[]) rows.toArray(new String[0]), playerActivity.subtitleTrack + 1, new ChoiceClickListener(1, playerActivity)).show();
                return;
            case 1:
                MediaPlayer mediaPlayer = playerActivity.mediaPlayer;
                if (mediaPlayer != null) {
                    // Before prepare completes the tap is ignored, because the track list is only
                    // read from a prepared player.
                    MediaPlayer player = playerActivity.prepared ? mediaPlayer : null;
                    if (player != null) {
                        List tracks = PlayerActivity.getAudioTracks(player);
                        // With fewer than two audio tracks there is nothing to choose, so no
                        // dialog opens.
                        if (tracks.size() < 2) {
                            return;
                        }
                        int selectedTrackIndex = -1;
                        try {
                            // If the player throws, the value stays -1, so no row is preselected.
                            selectedTrackIndex = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
                        } catch (RuntimeException e) {
                        }
                        ArrayList<String> trackNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tracks, 10));
                        Iterator it = tracks.iterator();
                        while (it.hasNext()) {
                            Pair next = (Pair) it.next();
                            trackNames.add(PlayerActivity.languageName((String) next.getSecond()));
                        }
                        List trackLabels = playerActivity.uniqueTrackLabels(trackNames);
                        AlertDialog.Builder title = new AlertDialog.Builder(playerActivity).setTitle(R.string.player_audio);
                        Object[] array = trackLabels.toArray(new String[0]);
                        // The selected track id is turned into its row position. With ids [1, 3]
                        // and 3 selected the row is 1, and no match leaves -1 with no row checked.
                        Iterator it2 = tracks.iterator();
                        int checkedRow = -1;
                        int row = 0;
                        while (true) {
                            if (!it2.hasNext()) {
                                break;
                            }
                            if (((Number) ((Pair) it2.next()).getFirst()).intValue() == selectedTrackIndex) {
                                checkedRow = row;
                                break;
                            }
                            row++;
                        }
                        // The listener gets the same tracks list the rows were built from, so a
                        // row position maps back to the right track id.
                        title.setSingleChoiceItems((CharSequence[]) array, checkedRow, new AudioTrackSelectListener(playerActivity, tracks, player)).show();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                View view = playerActivity.controls;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("controls");
                    throw null;
                }
                // Any visibility other than VISIBLE counts as hidden, so the tap shows hidden
                // controls and hides visible ones.
                if (view.getVisibility() != 0) {
                    flag = true;
                }
                playerActivity.setControlsVisible(flag);
                return;
            case 3:
                playerActivity.setControlsVisible(false);
                return;
            case 4:
                MediaPlayer mediaPlayer2 = playerActivity.mediaPlayer;
                // A missing player counts as not playing, so the button calls play in that case.
                if (mediaPlayer2 != null && mediaPlayer2.isPlaying()) {
                    flag = true;
                }
                if (flag) {
                    playerActivity.pause();
                    return;
                } else {
                    playerActivity.play();
                    return;
                }
            case 5:
                // Seek amounts are in milliseconds, so -10000 moves ten seconds back.
                playerActivity.seekBy(-10000L);
                return;
            default:
                playerActivity.seekBy(10000L);
                return;
        }
    }
}
