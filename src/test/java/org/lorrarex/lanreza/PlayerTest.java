/*
 * Tests PlayerActivity playing downloaded files, along with SubtitleParser. The helper downloaded
 * registers each file with ShadowMediaPlayer as ten minutes long and stores it as a done item. The
 * helper open starts the player from an intent carrying key and fromStart, then hands it a surface
 * and idles the main looper. Tests drive the player through buttons, keys, seekTo and the
 * completion and error listeners. They read back positions, views and the stored item through
 * stored. ShadowTwoAudioTracks swaps in a decoder with two audio tracks for the audio-choice test.
 */
package org.lorrarex.lanreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.lanreza.OfflineItem;
import app.lanreza.OfflineLibrary;
import app.lanreza.OfflineSubtitle;
import app.lanreza.SubtitleCue;
import app.lanreza.SubtitleParser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String SERVER = "http://127.0.0.1:1";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /** A done item whose file the decoder knows, lasting ten minutes. */
    private OfflineItem downloaded(String type, String id, Integer season, Integer episode, long positionMs, List<OfflineSubtitle> subtitles)
            throws Exception {
        File video = folder.newFile(id + ".mp4");
        // The decoder reports the file as 600000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The stored duration matches the decoder's 600000 ms, so the resume rule and the player
        // work from the same length.
        OfflineItem item = TestSupport.item(type, id, SERVER, 7, "done", season, episode, video.getPath(), positionMs, 600000, false, subtitles);
        return item;
    }

    private static PlayerActivity open(String key, boolean fromStart) {
        Intent intent = new Intent(TestSupport.context(), PlayerActivity.class).putExtra("key", key).putExtra("fromStart", fromStart);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // A player that finished in onCreate, such as one whose file is missing, gets no surface.
        if (!player.isFinishing()) {
            // No real surface appears under Robolectric, so surfaceCreated is called by hand for
            // playback to start.
            player.surfaceCreated(player.surface.getHolder());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return player;
    }

    /** Moves a paused player to the position and lets it show what is there. */
    private static void at(PlayerActivity player, long ms) {
        player.seekTo(ms);
        shadowOf(Looper.getMainLooper()).idle();
        // updatePosition refreshes the views that follow the position, including the subtitle
        // line.
        player.updatePosition();
    }

    private static int seconds(PlayerActivity player) {
        // Idles first so that a pending seek has landed before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        return player.mediaPlayer.getCurrentPosition() / 1000;
    }

    private static OfflineItem stored(String key) {
        // Reads from OfflineLibrary, so it sees what the player saved; it gives null if the key is
        // absent.
        for (OfflineItem item : OfflineLibrary.getItems(TestSupport.context())) if (item.key().equals(key)) return item;
        return null;
    }

    @Test
    public void aDownloadPlaysFromItsSavedPositionAndSavesProgress() throws Exception {
        // The item is saved at 300000 ms, inside both 30 s margins, so the player resumes there.
        TestSupport.store(downloaded("movie", "m", null, null, 300000, Collections.emptyList()));
        PlayerActivity player = open("movie:m", false);
        assertTrue(player.mediaPlayer.isPlaying());
        // The decoder's clock runs on while the test looks, so positions are compared in seconds.
        assertEquals(300, player.mediaPlayer.getCurrentPosition() / 1000);
        // The seek bar counts seconds, so ten minutes gives a maximum of 600.
        assertEquals(600, player.seekBar.getMax());
        assertEquals(300, player.seekBar.getProgress());
        assertEquals("5:00", player.positionText.getText().toString());
        assertEquals("10:00", player.durationText.getText().toString());
        // The default shadow decoder offers no choice of audio track, so the audio button is
        // hidden.
        assertEquals(View.GONE, player.audioButton.getVisibility());

        // Turned while playing: the new screen plays on from the same place.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, player.getIntent()).setup();
        controller.get().surfaceCreated(controller.get().surface.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        // recreate keeps the playing state and position across the configuration change.
        PlayerActivity playing = controller.recreate().get();
        playing.surfaceCreated(playing.surface.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing.mediaPlayer.isPlaying());
        assertEquals(300, playing.mediaPlayer.getCurrentPosition() / 1000);

        // Pausing saves progress at once: 300 s, with progressDirty set and completed false.
        player.findViewById(R.id.play_pause).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        OfflineItem saved = stored("movie:m");
        assertEquals(300L, saved.positionMs / 1000);
        assertTrue(saved.progressDirty);
        assertFalse(saved.completed);

        // Turned while paused: the new screen stays paused and offers Play.
        Bundle state = new Bundle();
        player.onSaveInstanceState(state);
        // The saved Bundle carries the paused state, so the rebuilt screen stays paused and shows
        // the Play icon and label.
        PlayerActivity turned = Robolectric.buildActivity(PlayerActivity.class, player.getIntent()).setup(state).get();
        turned.surfaceCreated(turned.surface.getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(turned.mediaPlayer.isPlaying());
        assertEquals("Play", turned.playPauseButton.getContentDescription());
        assertEquals(R.drawable.ic_play, shadowOf(turned.playPauseButton.getDrawable()).getCreatedFromResId());

        // Space and the media play/pause key both toggle playback.
        player.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertTrue(player.mediaPlayer.isPlaying());
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player.mediaPlayer.isPlaying());
        // With the controls hidden, D-pad center toggles playback too.
        player.setControlsVisible(false);
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(player.mediaPlayer.isPlaying());
    }

    @Test
    public void seeksMoveByTheirStepAndStayInsideTheMedia() throws Exception {
        TestSupport.store(downloaded("movie", "m", null, null, 300000, Collections.emptyList()));
        PlayerActivity player = open("movie:m", false);
        // The player is paused so that positions don't drift between steps.
        player.pause();
        // The rewind and forward buttons step 10 s, while the fast-forward and rewind media keys
        // step 30 s.
        player.findViewById(R.id.rewind).performClick();
        assertEquals(290, seconds(player));
        player.findViewById(R.id.forward).performClick();
        assertEquals(300, seconds(player));
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(330, seconds(player));
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        assertEquals(300, seconds(player));
        // A seek past the end stays inside the media, at 599 s, and a negative seek stops at 0.
        player.seekTo(700000);
        assertEquals(599, seconds(player));
        player.seekTo(-5);
        assertEquals(0, seconds(player));
        // One D-pad step on the focused bar is 10 s, though the bar is 600 s long.
        player.updatePosition();
        player.seekBar.requestFocus();
        player.seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(10, seconds(player));

        // Finished from 90 % on.
        player.position = 539999;
        // saveProgress uses the position field, so setting it directly tests the threshold: 540000
        // ms is 90 % of 600000, and one millisecond less is not finished.
        player.saveProgress();
        assertFalse(stored("movie:m").completed);
        player.position = 540000;
        player.saveProgress();
        assertTrue(stored("movie:m").completed);
    }

    @Test
    public void resumeStartsOverWithFromStartOrNearEitherEnd() throws Exception {
        TestSupport.store(downloaded("movie", "a", null, null, 300000, Collections.emptyList()),
                downloaded("movie", "b", null, null, 580000, Collections.emptyList()));
        // fromStart overrides a mid-video position. b's 580000 ms falls in the last 30 s (after
        // 570000), so b also starts from 0.
        assertEquals(0, open("movie:a", true).mediaPlayer.getCurrentPosition() / 1000);
        assertEquals(0, open("movie:b", false).mediaPlayer.getCurrentPosition() / 1000);
    }

    @Test
    public void subtitlesAreChosenShownOnTimeAndRemembered() throws Exception {
        // The second track has an empty label and an offset of 500, so its SRT cue at 2000 ms is
        // expected at 2500.
        List<OfflineSubtitle> tracks = Arrays.asList(new OfflineSubtitle("English", "en", "subtitle-0.vtt", 0),
                new OfflineSubtitle("", "und", "subtitle-1.vtt", 500));
        OfflineItem item = downloaded("movie", "m", null, null, 0, tracks);
        // Subtitle files sit in the item's folder under files/offline, named by computeShortId.
        File dir = new File(new File(TestSupport.context().getFilesDir(), "offline"), item.computeShortId());
        dir.mkdirs();
        // A WebVTT cue from 1 s to 3 s with an italic tag, and an SRT cue with CRLF line ends and
        // an escaped ampersand.
        TestSupport.write(new File(dir, "subtitle-0.vtt"), "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nHello <i>you</i>\n");
        TestSupport.write(new File(dir, "subtitle-1.vtt"), "1\r\n00:00:02,000 --> 00:00:04,000\r\nBonjour &amp; bienvenue\r\n");
        TestSupport.store(item);
        PlayerActivity player = open("movie:m", false);
        player.pause();

        player.findViewById(R.id.subtitles).performClick();
        CharSequence[] rows = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        // Off comes first, so each dialog row is one past its track index. The unlabeled track is
        // named Track 2 by its position.
        assertEquals("[Off, English, Track 2]", Arrays.toString(rows));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Cues load asynchronously, so the test waits for them.
        TestSupport.waitFor(() -> !player.cues.isEmpty());
        at(player, 1500);
        // At 1.5 s the first cue shows with its tags removed; at 3.5 s it has ended and the line
        // is hidden.
        assertEquals("Hello you", player.subtitleView.getText().toString());
        assertEquals(View.VISIBLE, player.subtitleView.getVisibility());
        at(player, 3500);
        assertEquals(View.GONE, player.subtitleView.getVisibility());
        // Dialog row 1 is stored as subtitleChoice 0.
        assertEquals(0, stored("movie:m").subtitleChoice);

        player.findViewById(R.id.subtitles).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestSupport.waitFor(() -> player.cues.size() == 1 && player.cues.get(0).startMs == 2500);
        at(player, 4200);
        // At 4.2 s the shifted cue, running from 2500 to 4500 ms, is on screen with &amp; decoded.
        assertEquals("Bonjour & bienvenue", player.subtitleView.getText().toString());
        assertEquals(1, stored("movie:m").subtitleChoice);

        PlayerActivity again = open("movie:m", false);
        // Reopening the item restores the stored choice.
        assertEquals(1, again.subtitleTrack);
    }

    @Test
    public void completionOpensTheNextDownloadedEpisodeElseCloses() throws Exception {
        OfflineItem current = downloaded("episode", "s1e1", 1, 1, 0, Collections.emptyList());
        OfflineItem later = downloaded("episode", "s2e1", 2, 1, 0, Collections.emptyList());
        OfflineItem next = downloaded("episode", "s1e3", 1, 3, 0, Collections.emptyList());
        OfflineItem notDone = OfflineItem.copy(downloaded("episode", "s1e2", 1, 2, 0, Collections.emptyList()),
                0, 0, "downloading", null, null, null, null, 0, 0, false, false, 0, 0x3FFFFFF & ~0x8000);
        OfflineItem otherServer = new OfflineItem("episode", "x", "x", null, null, null, "s1", "Night Shift", 1, 2, "http://other", 7,
                "/v", 1, 1, "done", null, next.videoPath, null, Collections.emptyList(), 0, 0, false, false, -1, 1);
        // Besides s1e3, the candidates are s1e2, which is still downloading; an episode on another
        // server that points at next's file; and s2e1 in a later season. They are stored in mixed
        // order.
        TestSupport.store(later, current, notDone, otherServer, next);

        PlayerActivity player = open("episode:s1e1", false);
        // Completion marks s1e1 completed, opens s1e3 from the start and closes this player.
        shadowOf(player.mediaPlayer).invokeCompletionListener();
        Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals("episode:s1e3", opened.getStringExtra("key"));
        assertTrue(opened.getBooleanExtra("fromStart", false));
        assertTrue(player.isFinishing());
        assertTrue(stored("episode:s1e1").completed);

        // Nothing comes after s2e1, so completion only closes the player.
        PlayerActivity last = open("episode:s2e1", false);
        shadowOf(last.mediaPlayer).invokeCompletionListener();
        assertTrue(last.isFinishing());
        assertEquals(null, shadowOf(last).getNextStartedActivity());
    }

    @Test
    public void errorsAndMissingFilesCloseThePlayerWithAToast() throws Exception {
        OfflineItem item = downloaded("movie", "m", null, null, 0, Collections.emptyList());
        TestSupport.store(item);
        PlayerActivity player = open("movie:m", false);
        // An error reported by the decoder shows player_error and closes the player.
        shadowOf(player.mediaPlayer).invokeErrorListener(1, -1004);
        assertEquals(player.getString(R.string.player_error), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        // With the file gone, open gets a player that is already finishing, so no surface is
        // handed over, and the file-missing toast shows.
        new File(item.videoPath).delete();
        PlayerActivity missing = open("movie:m", false);
        assertEquals(missing.getString(R.string.download_file_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    /** A decoder whose file has a video track and two audio tracks, English and French. */
    @Implements(MediaPlayer.class)
    public static class ShadowTwoAudioTracks extends ShadowMediaPlayer {
        /**
         * The index last passed to selectTrack, or -1 until a track is chosen.
         */
        private int selected = -1;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() throws Exception {
            // TrackInfo's (int, MediaFormat) constructor isn't public, so reflection opens it.
            Constructor<MediaPlayer.TrackInfo> track = MediaPlayer.TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
            track.setAccessible(true);
            MediaFormat english = new MediaFormat();
            english.setString(MediaFormat.KEY_LANGUAGE, "en");
            MediaFormat french = new MediaFormat();
            french.setString(MediaFormat.KEY_LANGUAGE, "fr");
            // Index 0 is video, 1 is English and 2 is French; these are the indexes selectTrack
            // receives.
            return new MediaPlayer.TrackInfo[]{track.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, new MediaFormat()),
                track.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, english),
                track.newInstance(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, french)};
        }

        @Implementation
        protected void selectTrack(int index) {
            selected = index;
        }

        @Implementation
        protected int getSelectedTrack(int type) {
            // Returns the last selection whatever track type is asked for.
            return selected;
        }
    }

    @Test
    @Config(shadows = ShadowTwoAudioTracks.class)
    public void twoAudioTracksOfferTheAudioChoice() throws Exception {
        TestSupport.store(downloaded("movie", "m", null, null, 0, Collections.emptyList()));
        PlayerActivity player = open("movie:m", false);
        // Two audio tracks make the audio button visible.
        assertEquals(View.VISIBLE, player.audioButton.getVisibility());
        player.audioButton.performClick();
        // The languages en and fr are listed as English and French, and the video track is left
        // out.
        assertEquals("[English, French]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Row 1, French, maps to track index 2 because the video track at index 0 is skipped.
        assertEquals(2, player.audioTrack);
        assertEquals(2, player.mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
    }

    @Test
    public void repeatedTrackLabelsAreNumbered() throws Exception {
        TestSupport.store(downloaded("movie", "m", null, null, 0, Collections.emptyList()));
        PlayerActivity player = open("movie:m", false);
        // A null label becomes Track plus its 1-based position. Repeats get (2): the second eng,
        // and the literal Track 2, which collides with the generated label.
        assertEquals(Arrays.asList("eng", "Track 2", "eng (2)", "Track 2 (2)"),
                player.uniqueTrackLabels(Arrays.asList("eng", null, "eng", "Track 2")));
    }

    @Test
    public void subtitleFilesAreParsedIntoSortedCleanCues() {
        // The input has a BOM, CRLF line ends, a NOTE block, cue settings, markup and entities, a
        // backwards cue, a whitespace-only cue and a short 0: hour form. The offset of -700 moves
        // every cue earlier.
        String vtt = "\ufeffWEBVTT\r\n\r\nNOTE a comment\r\n\r\n01:00:05.000 --> 01:00:06.500 align:start\r\n<b>Bold</b> &lt;tag&gt; &amp;lt;\r\nsecond line\r\n\r\n"
                + "00:00:02.000 --> 00:00:01.000\nbackwards\n\n00:00:03.000 --> 00:00:04.000\n   \n\n0:00:00.500 --> 0:00:01.000\nearly\n";
        List<SubtitleCue> cues = SubtitleParser.parseCues(vtt, -700);
        // The backwards and blank cues are dropped, leaving two cues sorted by start time.
        assertEquals(2, cues.size());
        // The early cue runs from 500 to 1000 ms; minus 700 gives -200 to 300, and the start is
        // held at 0.
        assertEquals(0L, cues.get(0).startMs);
        assertEquals(300L, cues.get(0).endMs);
        assertEquals("early", cues.get(0).text);
        // 01:00:05.000 is 3605000 ms, and minus 700 gives 3604300; its end of 3606500 gives
        // 3605800.
        assertEquals(3604300L, cues.get(1).startMs);
        assertEquals(3605800L, cues.get(1).endMs);
        // Tags are stripped and entities are decoded once, so &amp;lt; becomes &lt;, and cue lines
        // are joined by a newline.
        assertEquals("Bold <tag> &lt;\nsecond line", cues.get(1).text);

        // SRT index numbers are ignored, and cues are sorted by time rather than by index.
        List<SubtitleCue> srt = SubtitleParser.parseCues("2\n00:01:02,500 --> 00:01:04,000\nB\n\n1\n00:00:01,000 --> 00:00:02,000\nA\n", 0);
        assertEquals(1000L, srt.get(0).startMs);
        assertEquals(62500L, srt.get(1).startMs);
        assertEquals(new ArrayList<>(Arrays.asList("A", "B")), Arrays.asList(srt.get(0).text, srt.get(1).text));
        // The arguments are hours, minutes, seconds and milliseconds as text. An empty hour counts
        // as 0, so 1 min 2 s 500 ms gives 62500.
        assertEquals(62500L, SubtitleParser.parseTimestamp("", "1", "2", "500"));
    }
}
