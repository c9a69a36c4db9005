package org.lorrarex.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import api.ServerClient;
import app.lanreza.ItemUpdate;
import app.lanreza.OfflineItem;
import app.lanreza.OfflineLibrary;
import app.lanreza.OfflineManager;
import app.lanreza.ProgressUpdate;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        // A device's clock counts from boot, so the first sync isn't held back by the one-a-minute rule.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // The server holds progress for e1, watched elsewhere.
        new ServerClient(url, null).request("/api/progress/e1",
                new JSONObject().put("position_seconds", 30.5).put("duration_seconds", 1200).put("completed", false),
                Collections.emptyMap(), conn -> null);
    }

    private OfflineItem item(String id, String server, long profile, long positionMs, long durationMs, boolean dirty) {
        return TestSupport.item("movie", id, server, profile, "done", null, null, null, positionMs, durationMs, dirty, Collections.emptyList());
    }

    private static OfflineItem stored(String id) {
        for (OfflineItem item : OfflineLibrary.getItems(TestSupport.context())) if (item.id.equals(id)) return item;
        return null;
    }

    /** Resumes the downloads screen and waits until its sync, if one starts, has run. */
    private static void resume(ActivityController<DownloadsActivity> controller) throws Exception {
        controller.pause().resume();
        OfflineManager.syncExecutor.submit(() -> { }).get();
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void resumingTheDownloadsScreenSendsLocalProgressAndTakesTheServers() throws Exception {
        OfflineItem e1 = item("e1", url, 7, 0, 0, false);
        TestSupport.store(item("m1", url, 7, 60000, 600000, true), e1);
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        TestSupport.waitFor(() -> !stored("m1").progressDirty && controller.get().items.get(0).positionMs == 30500);

        JSONObject sent = new ServerClient(url, null).getJson("/api/progress/m1");
        assertEquals(60.0, sent.getDouble("position_seconds"), 0);
        assertEquals(600.0, sent.getDouble("duration_seconds"), 0);
        assertFalse(sent.getBoolean("completed"));
        assertEquals(1200000L, stored("e1").durationMs);
    }

    @Test
    public void onlyThisServersProfileIsSyncedAndNotMoreThanOnceAMinute() throws Exception {
        TestSupport.store(item("m1", url, 8, 60000, 600000, true), item("e1", "http://127.0.0.1:1", 7, 1000, 600000, true),
                item("e2", url, 7, 5000, 0, true), item("gone", url, 7, 5000, 600000, true));
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        // The server doesn't know "gone"; its 404 still clears the flag.
        TestSupport.waitFor(() -> !stored("gone").progressDirty);
        // Another profile's, another server's and a duration-less item stay as they were.
        assertTrue(stored("m1").progressDirty && stored("e1").progressDirty && stored("e2").progressDirty);

        OfflineLibrary.updateItem(TestSupport.context(), "movie:gone", new ProgressUpdate(7000, 600000, false, 0));
        resume(controller);
        assertTrue(stored("gone").progressDirty);

        OfflineManager.INSTANCE.setLastRefreshMillis(0L);
        server.loggedIn = false;
        resume(controller);
        assertTrue(stored("gone").progressDirty);
    }

    @Test
    public void progressMadeWhileSendingStaysDirty() {
        OfflineItem sent = item("m1", url, 7, 60000, 600000, true);
        TestSupport.store(sent);
        OfflineLibrary.updateItem(TestSupport.context(), "movie:m1", new ProgressUpdate(65000, 600000, false, 0));
        OfflineLibrary.updateItem(TestSupport.context(), "movie:m1", new ItemUpdate(4, sent));
        assertTrue(stored("m1").progressDirty);
        // The server's progress doesn't overwrite a dirty item.
        OfflineLibrary.updateItem(TestSupport.context(), "movie:m1", new ProgressUpdate(1000, 2000, true, 1));
        assertEquals(65000L, stored("m1").positionMs);
        OfflineLibrary.updateItem(TestSupport.context(), "movie:m1", new ItemUpdate(4, stored("m1")));
        assertFalse(stored("m1").progressDirty);
    }
}
