package org.lorrarex.lanreza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.lanreza.OfflineItem;
import app.lanreza.OfflineLibrary;
import app.lanreza.OfflineManager;
import app.lanreza.OfflineSubtitle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.LanrezaServer;

/** Shared set-up: a media folder for the stand-in server, the app's saved server, and waiting. */
final class TestSupport {
    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A movie with a picture and two subtitles, and a series whose second episode has no file. */
    static File mediaFolder(File dir) throws IOException {
        write(new File(dir, "catalog.properties"), String.join("\n",
                "movie.m1.title=Big River", "movie.m1.year=2019", "movie.m1.runtimeMinutes=135",
                "movie.m1.video=river.mp4", "movie.m1.image=river.png",
                "movie.m1.subtitles=river.vtt|English|en|0, river.srt|French|fr|500",
                "series.s1.title=Night Shift",
                "episode.e1.series=s1", "episode.e1.season=1", "episode.e1.episode=1", "episode.e1.title=Pilot", "episode.e1.video=e1.mp4",
                "episode.e2.series=s1", "episode.e2.season=1", "episode.e2.episode=2", "episode.e2.title=Second", "episode.e2.video=e2.mp4",
                "episode.e3.series=s1", "episode.e3.season=2", "episode.e3.episode=1", "episode.e3.title=Return", "episode.e3.video=e3.mp4"));
        Files.write(new File(dir, "river.mp4").toPath(), new byte[30000]);
        Files.write(new File(dir, "e1.mp4").toPath(), new byte[2000]);
        Files.write(new File(dir, "e2.mp4").toPath(), new byte[3000]);
        Files.write(new File(dir, "river.png").toPath(), new byte[]{1, 2, 3});
        write(new File(dir, "river.vtt"), "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nHello\n");
        write(new File(dir, "river.srt"), "1\n00:00:02,000 --> 00:00:04,000\nBonjour\n");
        return dir;
    }

    static LanrezaServer server(File dir) throws IOException {
        return new LanrezaServer(mediaFolder(dir), true, 7L);
    }

    static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Forgets what earlier tests left in the app's static state. */
    static void resetApp() {
        OfflineLibrary.cachedLibrary = null;
        OfflineManager.INSTANCE.setLastRefreshMillis(0L);
    }

    static void saveServer(String server) {
        context().getSharedPreferences("lanreza", Context.MODE_PRIVATE).edit().putString("server", server).commit();
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    static OfflineItem item(String type, String id, String server, long profileId, String state, Integer season, Integer episode,
            String videoPath, long positionMs, long durationMs, boolean dirty, List<OfflineSubtitle> subtitles) {
        return new OfflineItem(type, id, "Title " + id, null, 2020, 95, season != null ? "s1" : null, season != null ? "Night Shift" : null,
                season, episode, server, profileId, "/media/" + id + ".mp4", 1000L, 5L, state, null, videoPath, null,
                subtitles, positionMs, durationMs, false, dirty, -1, 1000L + (episode != null ? episode : 0));
    }

    static void store(OfflineItem... items) {
        OfflineLibrary.store(context(), new ArrayList<>(Arrays.asList(items)));
    }
}
