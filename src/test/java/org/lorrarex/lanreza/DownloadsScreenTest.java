/*
 * Drives the downloads screen under Robolectric against DownloadManager rows faked through
 * Robolectric shadows. It checks how library items are sorted and summed, how their download
 * progress is polled, and which actions each row offers for its state. Each test stores
 * OfflineItem entries through TestSupport, and some of those entries are tied by withDownload to a
 * row that enqueue created. The test then builds DownloadsActivity and reads its rows through row
 * and text, or its dialogs through menu. The server url and the temporary folder used throughout
 * are inherited from ServerTest.
 */
package org.lorrarex.lanreza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lanreza.OfflineItem;
import app.lanreza.OfflineLibrary;
import app.lanreza.OfflineManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        // Keeps the progress sync of onResume away from these tests.
        OfflineManager.INSTANCE.setLastRefreshMillis(Long.MAX_VALUE / 2);
        // Gives the offline folder 2000 blocks, of which 1000 are free and 1000 available. With
        // ShadowStatFs's 4096-byte blocks that is 4,096,000 available bytes, which the summary
        // line shows as 4.1 MB free.
        ShadowStatFs.registerStats(TestSupport.context().getExternalFilesDir("offline"), 2000, 1000, 1000);
    }

    private static DownloadManager manager() {
        return (DownloadManager) TestSupport.context().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** A DownloadManager row, as the device's manager would hold it, with the given status. */
    private long enqueue(File destination, int status, long soFar, long total) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url + "/media/x.mp4")).setDestinationUri(Uri.fromFile(destination));
        long id = manager().enqueue(request);
        // Status, byte count and total are set on the request's shadow after enqueue. The shadow
        // manager answers queries from that same request object, which is also the one requestOf
        // changes later in a test.
        shadowOf(request).setStatus(status);
        shadowOf(request).setBytesSoFar(soFar);
        shadowOf(request).setTotalSize(total);
        return id;
    }

    /**
     * Copies the item so that it points at the given DownloadManager id and video path; the
     * screen's poll follows this link from a row to the manager's row.
     */
    private static OfflineItem withDownload(OfflineItem item, long downloadId, String videoPath) {
        return OfflineItem.copy(item, 0, downloadId, null, null, videoPath, null, null, 0, 0, false, false, 0, 0x3FFFFFF & ~0x4000 & ~0x20000);
    }

    /**
     * Builds a fresh row view from the adapter on each call, so assertions see the adapter's
     * current data rather than a view the list may have recycled.
     */
    private static View row(DownloadsActivity activity, int position) {
        return activity.getAdapter().getView(position, null, activity.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListIsSortedSummedAndPolledWhileSomethingDownloads() throws Exception {
        File part = folder.newFile("part.mp4");
        // A running download with 250 of 1000 bytes: once polled, its row should read 250 B of 1.0
        // kB with a determinate bar at 25 %.
        long running = enqueue(part, DownloadManager.STATUS_RUNNING, 250, 1000);
        // The items are stored out of order. The expected order is the two episodes, e1 before e2,
        // and then the movies, a before z.
        TestSupport.store(
                TestSupport.item("movie", "z", url, 7, "done", null, null, null, 0, 0, false, Collections.emptyList()),
                withDownload(TestSupport.item("episode", "e2", url, 7, "downloading", 1, 2, null, 0, 0, false, Collections.emptyList()), running, null),
                TestSupport.item("movie", "a", url, 7, "failed", null, null, null, 0, 0, false, Collections.emptyList()),
                TestSupport.item("episode", "e1", url, 7, "done", 1, 1, null, 0, 0, false, Collections.emptyList()));
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).create().start();
        DownloadsActivity activity = controller.get();
        controller.resume();
        String[] keys = new String[activity.items.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = activity.items.get(i).key();
        assertArrayEquals(new String[]{"episode:e1", "episode:e2", "movie:a", "movie:z"}, keys);
        // Only the two done items, z and e1, count here, and each is shown as 1.0 kB, giving 2.0
        // kB. The downloading and failed rows add nothing.
        assertEquals("2 downloads · 2.0 kB · 4.1 MB free", activity.summaryView.getText().toString());
        // Before the first poll result arrives, the downloading row at position 1 shows the queued
        // label.
        assertEquals(activity.getString(R.string.status_queued), text(row(activity, 1), R.id.status));

        // The poll's result arrives asynchronously, so the test waits until the progress map holds
        // the row's key.
        TestSupport.waitFor(() -> activity.progress.containsKey("episode:e2"));
        View row = row(activity, 1);
        assertEquals("250 B of 1.0 kB", text(row, R.id.status));
        ProgressBar bar = row.findViewById(R.id.download_progress);
        assertFalse(bar.isIndeterminate());
        assertEquals(25, bar.getProgress());

        // Doubling the bytes and advancing the main looper by one second lets the repeating poll
        // run again and refresh the row to 500 B.
        shadowOf(requestOf(running)).setBytesSoFar(500);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> "500 B of 1.0 kB".equals(text(row(activity, 1), R.id.status)));
        controller.pause();
    }

    private static DownloadManager.Request requestOf(long id) {
        return shadowOf(manager()).getRequest(id);
    }

    @Test
    public void thePollRecordsFinishedShortFailedAndVanishedDownloads() throws Exception {
        File whole = folder.newFile("whole.mp4");
        Files.write(whole.toPath(), new byte[1000]);
        File shortFile = folder.newFile("short.mp4");
        Files.write(shortFile.toPath(), new byte[900]);
        // The five downloads cover each outcome: a complete file, a file 100 bytes short of its
        // total, a failed row, id 999 that was never enqueued, and a paused row whose total is
        // unknown (-1).
        long done = enqueue(whole, DownloadManager.STATUS_SUCCESSFUL, 1000, 1000);
        long cut = enqueue(shortFile, DownloadManager.STATUS_SUCCESSFUL, 900, 1000);
        long failed = enqueue(folder.newFile("f.mp4"), DownloadManager.STATUS_FAILED, 0, 1000);
        long paused = enqueue(folder.newFile("p.mp4"), DownloadManager.STATUS_PAUSED, 100, -1);
        // After sorting, keys a to e keep positions 0 to 4, which is what the row indexes below
        // rely on.
        TestSupport.store(
                withDownload(TestSupport.item("movie", "a", url, 7, "downloading", null, null, null, 0, 0, false, Collections.emptyList()), done, null),
                withDownload(TestSupport.item("movie", "b", url, 7, "downloading", null, null, null, 0, 0, false, Collections.emptyList()), cut, null),
                withDownload(TestSupport.item("movie", "c", url, 7, "downloading", null, null, null, 0, 0, false, Collections.emptyList()), failed, null),
                withDownload(TestSupport.item("movie", "d", url, 7, "downloading", null, null, null, 0, 0, false, Collections.emptyList()), 999, null),
                withDownload(TestSupport.item("movie", "e", url, 7, "downloading", null, null, null, 0, 0, false, Collections.emptyList()), paused, null));
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // Item 3 is the download the manager doesn't know, and the test waits for it to leave
        // downloading before checking the other outcomes.
        TestSupport.waitFor(() -> !activity.items.get(3).state.equals("downloading"));
        assertEquals("done", activity.items.get(0).state);
        assertEquals(whole.getPath(), activity.items.get(0).videoPath);
        // A successful row whose file is smaller than the manager's total is reported as
        // incomplete, and its partial file is deleted.
        assertEquals(activity.getString(R.string.download_incomplete), text(row(activity, 1), R.id.status));
        assertFalse(shortFile.exists());
        assertEquals(activity.getString(R.string.download_failed), text(row(activity, 2), R.id.status));
        // A download id that the manager no longer knows is reported as cancelled.
        assertEquals(activity.getString(R.string.download_cancelled), text(row(activity, 3), R.id.status));
        // A paused download falls back to the announced size when the manager has no total.
        assertEquals("100 B of 1.0 kB (waiting)", text(row(activity, 4), R.id.status));
    }

    @Test
    public void anEmptyLibraryShowsTheEmptyViewAndNoServerHidesOpenServer() {
        // Clearing the app's preferences removes the saved server, so the open-server button is
        // expected to be hidden.
        TestSupport.context().getSharedPreferences("lanreza", Context.MODE_PRIVATE).edit().clear().commit();
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals("", activity.summaryView.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.open_server).getVisibility());
    }

    @Test
    public void rowsOfferTheActionsOfTheirState() throws Exception {
        File video = folder.newFile("v.mp4");
        long downloading = enqueue(folder.newFile("p.mp4"), DownloadManager.STATUS_RUNNING, 1, 1000);
        // Item a holds a 5-minute position in a 10-minute video, so a click resumes it instead of
        // starting over, and its menu leads with Resume.
        OfflineItem resumable = OfflineItem.copy(TestSupport.item("movie", "a", url, 7, "done", null, null, video.getPath(), 0, 0, false,
                Collections.emptyList()), 0, 0, null, null, null, null, null, 300000, 600000, false, false, 0, 0x3FFFFFF & ~0x300000);
        // A failed item titled Big River, with a size of 30000 bytes and a server path. A retry
        // should enqueue that item at url plus the path.
        OfflineItem failed = new OfflineItem("movie", "m1", "Big River", null, null, null, null, null, null, null, url, 7, "/media/river.mp4",
                30000, -1, "failed", "gone", null, null, Collections.emptyList(), 0, 0, false, false, -1, 5);
        TestSupport.store(resumable,
                TestSupport.item("movie", "b", url, 7, "done", null, null, video.getPath(), 0, 0, false, Collections.emptyList()),
                withDownload(TestSupport.item("movie", "c", url, 7, "downloading", null, null, null, 0, 0, false, Collections.emptyList()), downloading, null),
                failed);
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // Big River sorts first, so the rows are Big River, a, b and c.
        assertEquals("Big River", activity.items.get(0).title);

        // A plain click on a resumable row starts PlayerActivity with fromStart false.
        activity.list.performItemClick(row(activity, 1), 1, 1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("movie:a", play.getStringExtra("key"));
        assertFalse(play.getBooleanExtra("fromStart", true));

        assertArrayEquals(new String[]{"Resume", "Play from start", "Delete"}, menu(activity, 1));
        // Entry 1 of that menu is Play from start, which sets fromStart true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("fromStart", false));
        assertArrayEquals(new String[]{"Play", "Delete"}, menu(activity, 2));
        assertArrayEquals(new String[]{"Cancel download"}, menu(activity, 3));
        assertArrayEquals(new String[]{"Retry", "Delete"}, menu(activity, 0));

        // The latest dialog is now Big River's Retry/Delete menu, and entry 0 retries the
        // download.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> "1 download started".equals(ShadowToast.getTextOfLatestToast()));
        OfflineItem retried = activity.items.get(0);
        assertEquals("downloading", retried.state);
        assertEquals(30000L, retried.size);
        assertEquals(url + "/media/river.mp4", shadowOf(requestOf(retried.downloadId)).getUri().toString());

        // Cancelling c removes its manager request and its row, leaving three items.
        menu(activity, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(requestOf(downloading));
        assertEquals(3, activity.items.size());

        // Row 2 is now b. A folder named by b's short id is created under files/offline so that
        // deleting b can be checked to remove it.
        File dir = new File(new File(activity.getFilesDir(), "offline"), activity.items.get(2).computeShortId());
        assertTrue(dir.mkdirs());
        menu(activity, 2);
        // Delete is entry 1 of b's Play/Delete menu, and it asks for confirmation before removing
        // anything.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work that follows the delete run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.items.size());
        assertFalse(dir.exists());
        // The test expects the video file itself to be gone, and the stored library, not just the
        // list, to hold two items.
        assertFalse(video.exists());
        assertEquals(2, OfflineLibrary.getItems(activity).size());

        // With row 1 selected, the menu key opens that row's menu, so its first entry is Resume.
        activity.list.setSelection(1);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals("Resume", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        // Open server starts MainActivity and finishes this screen.
        activity.findViewById(R.id.open_server).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Opens the menu of the row at this position and gives its entries. */
    private static String[] menu(DownloadsActivity activity, int position) {
        // Calls showItemMenu directly and then reads the labels of the newest AlertDialog, which
        // callers also click through ShadowAlertDialog.
        activity.showItemMenu(activity.items.get(position));
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) labels[i] = items[i].toString();
        return labels;
    }
}
