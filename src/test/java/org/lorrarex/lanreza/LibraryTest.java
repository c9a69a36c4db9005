/*
 * Tests three parts of OfflineLibrary: its resume rule, its JSON store and how it recovers from
 * broken or unfinished saves. It also checks how DownloadsActivity describes titles and watch
 * progress in its rows. The helpers progress and movie build items through TestSupport, whose
 * defaults give the titles, years, runtimes and 1.0 kB sizes that the rows are checked against.
 * setUp calls resetApp before each test. Tests that read the store first set
 * OfflineLibrary.cachedLibrary to null, so that getItems reads the file instead of memory.
 */
package org.lorrarex.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lanreza.OfflineItem;
import app.lanreza.OfflineLibrary;
import app.lanreza.OfflineSubtitle;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private static final String SERVER = "http://127.0.0.1:1";

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    /**
     * Copies the item with the given watch position, duration and completed flag.
     */
    private static OfflineItem progress(OfflineItem item, long positionMs, long durationMs, boolean completed) {
        return OfflineItem.copy(item, 0, 0, null, null, null, null, null, positionMs, durationMs, completed, false, 0, 0x3FFFFFF & ~0x700000);
    }

    private static OfflineItem movie(String id) {
        return TestSupport.item("movie", id, SERVER, 7, "done", null, null, null, 0, 0, false, Collections.emptyList());
    }

    @Test
    public void resumePositionSkipsTheFirstAndLastThirtySeconds() {
        // Positions strictly between 30 s and 30 s before the end are kept. In a 600000 ms video,
        // 30000 and 570000 both give 0, while 30001 and 569999 are kept.
        assertEquals(300000L, OfflineLibrary.resumePosition(progress(movie("a"), 300000, 600000, false)));
        // A completed item starts from 0 even when its position is in the middle of the video.
        assertEquals(0L, OfflineLibrary.resumePosition(progress(movie("a"), 300000, 600000, true)));
        assertEquals(0L, OfflineLibrary.resumePosition(progress(movie("a"), 30000, 600000, false)));
        assertEquals(30001L, OfflineLibrary.resumePosition(progress(movie("a"), 30001, 600000, false)));
        assertEquals(0L, OfflineLibrary.resumePosition(progress(movie("a"), 570000, 600000, false)));
        assertEquals(569999L, OfflineLibrary.resumePosition(progress(movie("a"), 569999, 600000, false)));
        // With a duration of 0 no end margin can be worked out, and 900000 is kept.
        assertEquals(900000L, OfflineLibrary.resumePosition(progress(movie("a"), 900000, 0, false)));
    }

    @Test
    public void rowsDescribeTitlesAndWatchProgress() {
        OfflineItem shortMovie = new OfflineItem("movie", "s", "Short", null, null, 45, null, null, null, null, SERVER, 7, "/v",
                1000, 1, "done", null, null, null, Collections.emptyList(), 0, 0, false, false, -1, 1);
        // The rows sort as follows: episode e2 (shown under its series title), Short, then a, b
        // and c.
        TestSupport.store(progress(movie("a"), 0, 0, true), progress(movie("b"), 1800000, 7200000, false), movie("c"), shortMovie,
                TestSupport.item("episode", "e2", SERVER, 7, "done", 1, 2, null, 0, 0, false, Collections.emptyList()));
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        View watched = activity.getAdapter().getView(2, null, activity.list);
        // A completed item shows Watched and hides its watch bar.
        assertEquals("Watched", text(watched, R.id.status));
        assertEquals(View.GONE, watched.findViewById(R.id.watched).getVisibility());
        // The year and the 1h 35m runtime come from the values TestSupport.item gives, followed by
        // the 1.0 kB size.
        assertEquals("2020 · 1h 35m · 1.0 kB", text(watched, R.id.details));

        View partly = activity.getAdapter().getView(3, null, activity.list);
        // 1800000 of 7200000 ms have been watched, so 5400000 ms remain, shown as 1:30:00 left,
        // and the bar reads 25 %.
        assertEquals("1:30:00 left", text(partly, R.id.status));
        ProgressBar bar = partly.findViewById(R.id.watched);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(25, bar.getProgress());

        View unstarted = activity.getAdapter().getView(4, null, activity.list);
        // An item that has not been started hides its status line entirely.
        assertEquals(View.GONE, unstarted.findViewById(R.id.status).getVisibility());
        // Short has a 45-minute runtime and no year, so its details are just 45m and the size.
        assertEquals("45m · 1.0 kB", text(activity.getAdapter().getView(1, null, activity.list), R.id.details));

        View episode = activity.getAdapter().getView(0, null, activity.list);
        // An episode row is titled by its series, and its details show season, episode and episode
        // title.
        assertEquals("Night Shift", text(episode, R.id.title));
        assertEquals("S1 E2 · Title e2 · 1.0 kB", text(episode, R.id.details));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theLibraryIsStoredAndReadBack() {
        OfflineItem withSubtitles = TestSupport.item("episode", "e1", SERVER, 7, "done", 1, 1, "/v.mp4", 5000, 9000, true,
                Arrays.asList(new OfflineSubtitle("English", "en", "subtitle-0.vtt", 250)));
        TestSupport.store(withSubtitles, movie("m"));
        // Dropping the in-memory copy makes getItems read library.json from disk.
        OfflineLibrary.cachedLibrary = null;
        List<OfflineItem> read = OfflineLibrary.getItems(TestSupport.context());
        // The items read back must equal the stored ones, in the order they were stored.
        assertEquals(Arrays.asList(withSubtitles, movie("m")), read);

        // putItem replaces the stored e1. The test expects the new version after movie:m, so a
        // replaced item ends up last.
        OfflineLibrary.putItem(TestSupport.context(), progress(withSubtitles, 1, 2, false));
        OfflineLibrary.cachedLibrary = null;
        read = OfflineLibrary.getItems(TestSupport.context());
        assertEquals("movie:m", read.get(0).key());
        assertEquals(1L, read.get(1).positionMs);
    }

    @Test
    public void aBrokenOrUnfinishedSaveIsRecovered() throws Exception {
        File dir = new File(TestSupport.context().getFilesDir(), "offline");
        TestSupport.store(movie("a"), movie("b"));
        File file = new File(dir, "library.json");
        File temp = new File(dir, "library.json.tmp");

        // A save that stopped before its rename leaves only the temporary file.
        assertTrue(file.renameTo(temp));
        OfflineLibrary.cachedLibrary = null;
        assertEquals(2, OfflineLibrary.getItems(TestSupport.context()).size());
        // Reading the store promotes the temporary file to library.json and removes the temporary
        // copy.
        assertTrue(file.isFile() && !temp.exists());

        // A broken main file is set aside and the temporary file is used.
        TestSupport.write(temp, "{\"items\": [{\"type\": \"movie\"}, " + new String(java.nio.file.Files.readAllBytes(file.toPath())).replaceAll("(?s)^.*?\"items\":\\[", "").replaceAll("(?s)\\]\\}$", "") + "]}");
        TestSupport.write(file, "{not json");
        OfflineLibrary.cachedLibrary = null;
        assertEquals(2, OfflineLibrary.getItems(TestSupport.context()).size());
        // The unreadable main file is kept aside under a name that starts with
        // library.json.unreadable-, and exactly one such file exists.
        String[] aside = dir.list((d, name) -> name.startsWith("library.json.unreadable-"));
        assertEquals(1, aside.length);

        // With nothing readable the library is empty.
        TestSupport.write(file, "{\"version\": 1}");
        temp.delete();
        OfflineLibrary.cachedLibrary = null;
        // A file without an items array, and no temporary file, gives an empty library rather than
        // an error.
        assertEquals(0, OfflineLibrary.getItems(TestSupport.context()).size());
    }
}
