/*
 * Drives the download flow end to end against the test server inherited from ServerTest. Each test
 * taps a lanreza-app link through the main WebView's client, waits for MainActivity to stop being
 * suspended, and then checks the toast, the dialog, the DownloadManager requests and the
 * OfflineLibrary items. Free space is faked through ShadowStatFs so that the space rule can be
 * tested at its edge. The last two tests call ServerClient directly to check its error codes and
 * messages, and its cap on file size.
 */
package org.lorrarex.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import api.ServerClient;
import app.lanreza.DownloadFunction;
import app.lanreza.DownloadResultHandler;
import app.lanreza.HttpStatusException;
import app.lanreza.OfflineItem;
import app.lanreza.OfflineLibrary;
import app.lanreza.OfflineSubtitle;
import app.lanreza.PlanEntry;
import app.lanreza.DownloadPlan;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest extends ServerTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A million free blocks is far more than any plan here needs, so only the tests that lower
        // it hit the space check.
        freeBlocks(1_000_000);
        // The cookie set for the server's url here is the one that the enqueued request must carry
        // as its Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void freeBlocks(int blocks) {
        // The path is the external offline directory. The total is twice the free count, and the
        // free and available counts are equal.
        ShadowStatFs.registerStats(TestSupport.context().getExternalFilesDir("offline"), blocks * 2, blocks, blocks);
    }

    private void tap(String link) {
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        // A true return means the app handled the link itself instead of letting the WebView load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, link));
    }

    private AlertDialog awaitDialog() {
        // Blocks until MainActivity is no longer suspended, which is when the tests expect its
        // dialog or toast to be up.
        TestSupport.waitFor(() -> !main.getSuspended());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private DownloadManager downloads() {
        return (DownloadManager) TestSupport.context().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void aMovieLinkIsConfirmedThenEnqueuedWithItsPictureAndSubtitles() {
        tap("lanreza-app://download?type=movie&id=m1");
        // The preparing toast is checked right after the tap, before the plan arrives.
        assertEquals(main.getString(R.string.download_preparing), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = awaitDialog();
        // The size is shown in decimal units, so 30000 bytes reads as 30 kB.
        assertTrue(message(dialog), message(dialog).startsWith("Download Big River (30 kB)?"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "1 download started".equals(ShadowToast.getTextOfLatestToast()));
        // Confirming enqueues exactly one request and stores the item as downloading, with the
        // size, profile and server that came from the plan.
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        OfflineItem item = OfflineLibrary.getItems(main).get(0);
        assertEquals("movie:m1", item.key());
        assertEquals("downloading", item.state);
        assertEquals(30000L, item.size);
        assertEquals(7L, item.profileId);
        assertEquals(url, item.server);

        DownloadManager.Request request = shadowOf(downloads()).getRequest(item.downloadId);
        assertEquals(url + "/media/river.mp4", shadowOf(request).getUri().toString());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertEquals("Cookie", headers.get(0).first);
        assertEquals("session=abc", headers.get(0).second);

        File dir = new File(new File(main.getFilesDir(), "offline"), item.computeShortId());
        assertEquals("image", item.image);
        // The picture and both subtitles are fetched into offline/<short id> under the files
        // directory. The second subtitle is named by its position, 1, and keeps its 500 ms offset.
        assertEquals(3L, new File(dir, "image").length());
        assertEquals(2, item.subtitles.size());
        OfflineSubtitle french = item.subtitles.get(1);
        assertEquals("subtitle-1.vtt", french.file);
        assertEquals(500L, french.offsetMs);
        assertTrue(new File(dir, "subtitle-0.vtt").isFile() && new File(dir, "subtitle-1.vtt").isFile());
    }

    @Test
    public void aSeasonLinkOffersThatSeasonsEpisodes() {
        tap("lanreza-app://download?type=series&id=s1&season=1");
        AlertDialog dialog = awaitDialog();
        // With season=1 only that season's two episodes are offered, at 5.0 kB in all.
        assertTrue(message(dialog), message(dialog).startsWith("Download 2 episodes of Night Shift (5.0 kB)?"));
    }

    @Test
    public void thePlanCountsStoredFailedAndMissingEpisodes() {
        // e1 is stored as done and e2 as failed, so the failed episode is offered again and the
        // done one only counts as already downloaded.
        TestSupport.store(
                TestSupport.item("episode", "e1", url, 7, "done", 1, 1, null, 0, 0, false, Collections.emptyList()),
                TestSupport.item("episode", "e2", url, 7, "failed", 1, 2, null, 0, 0, false, Collections.emptyList()));
        tap("lanreza-app://download?type=series&id=s1");
        String text = message(awaitDialog());
        assertTrue(text, text.startsWith("Download Night Shift · S1 E2 · Second (3.0 kB)?"));
        assertTrue(text, text.contains("1 is already downloaded.") && text.contains("1 has no video file on the server."));
    }

    @Test
    public void refusalsAreExplained() {
        // An item that is already done gives only a toast, without a dialog.
        TestSupport.store(TestSupport.item("movie", "m1", url, 7, "done", null, null, null, 0, 0, false, Collections.emptyList()));
        tap("lanreza-app://download?type=movie&id=m1");
        TestSupport.waitFor(() -> !main.getSuspended());
        assertEquals(main.getString(R.string.download_already), ShadowToast.getTextOfLatestToast());

        // With no profile on the server, and then with an unknown series, the refusal comes as a
        // dialog. For the unknown series it carries the server's own text.
        server.profileId = null;
        tap("lanreza-app://download?type=movie&id=m1");
        assertEquals(main.getString(R.string.download_no_profile), message(awaitDialog()));

        server.profileId = 7L;
        tap("lanreza-app://download?type=series&id=nope");
        assertEquals("No such series", message(awaitDialog()));
    }

    @Test
    public void tooLittleSpaceEnqueuesNothingAndASecondTapIsIgnored() {
        freeBlocks(1000);
        tap("lanreza-app://download?type=movie&id=m1");
        tap("lanreza-app://download?type=movie&id=m1");
        // The second tap comes while the first is still pending, so only one toast is shown.
        assertEquals(1, ShadowToast.shownToastCount());
        // 1000 free blocks are shown as 4.1 MB. That is less than 30 kB plus the 200 MB that must
        // stay free, so nothing is enqueued.
        assertEquals("Not enough space: 30 kB needed, 4.1 MB free, and 200 MB must stay free.", message(awaitDialog()));
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void twoHundredMegabytesMustStayFree() {
        freeBlocks(60000);
        // The budget is the free space minus 200 × 1024 × 1024 bytes. A plan of exactly that size
        // is offered, and one byte more is refused, so the rule allows the reserve to be met
        // exactly.
        long budget = 60000L * ShadowStatFs.BLOCK_SIZE - 200L * 1024 * 1024;
        DownloadResultHandler handler = new DownloadResultHandler(main);
        handler.onDownloadFinished(plan(budget), null);
        assertEquals(main.getString(R.string.download_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Download "));
        handler.onDownloadFinished(plan(budget + 1), null);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Not enough space"));
    }

    private DownloadPlan plan(long size) {
        // Builds a one-entry movie plan that passes the requested size to OfflineItem.copy, with
        // no cookie and zero downloaded and missing counts.
        OfflineItem item = OfflineItem.copy(TestSupport.item("movie", "x", url, 7, "downloading", null, null, null, 0, 0, false,
                Collections.emptyList()), size, -1, null, null, null, null, null, 0, 0, false, false, 0, 67100671);
        ArrayList<PlanEntry> entries = new ArrayList<>();
        entries.add(new PlanEntry(item, null, Collections.emptyList()));
        return new DownloadPlan(url, null, entries, 0, 0);
    }

    @Test
    public void serverClientTurnsEveryFailureIntoAStatusAndAMessage() throws Exception {
        ServerClient client = new ServerClient(url, null);
        assertError(404, "No such movie", () -> client.getJson("/api/offline/movie/zz"));
        // An address that isn't on the server and an answer that can't be read both give code 0,
        // with the message telling them apart.
        assertError(0, "The server gave an address that isn't on it.", () -> client.getJson("//evil/api"));
        assertError(0, "The server's answer can't be read.", () -> client.getJson("/"));
        server.loggedIn = false;
        assertError(401, "You aren't logged in. Open Lanreza, log in, and try again.", () -> client.getJson("/api/progress/m1"));
        // A throwaway server on a free local port always answers 500 with a two-byte body,
        // matching the length sent in its headers.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            ex.sendResponseHeaders(500, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        broken.start();
        int port = broken.getAddress().getPort();
        assertError(500, "The server answered with an error (HTTP 500).", () -> new ServerClient("http://127.0.0.1:" + port, null).getJson("/x"));
        // Once that server is stopped, the failed connection is reported with code 0.
        broken.stop(0);
        assertEquals(0, error(() -> new ServerClient("http://127.0.0.1:" + port, null).getJson("/x")).code);
    }

    @Test
    public void fileDownloadsStopAtTheirSizeCap() throws Exception {
        ServerClient client = new ServerClient(url, null);
        File target = new File(folder.getRoot(), "video");
        // river.mp4 is 30000 bytes, so a 20000-byte cap fails. Neither the target nor its .part
        // file is left behind.
        HttpStatusException tooLarge = error(() -> client.request("/media/river.mp4", null, Collections.emptyMap(), new DownloadFunction(target, 20000L, 1)));
        assertEquals("The file is too large.", tooLarge.getMessage());
        assertFalse(target.exists());
        assertFalse(new File(folder.getRoot(), "video.part").exists());
        // A cap equal to the file's size succeeds, so the cap includes the file's exact size.
        client.request("/media/river.mp4", null, Collections.emptyMap(), new DownloadFunction(target, 30000L, 1));
        assertEquals(30000L, target.length());
    }

    interface Call {
        /**
         * Lets the tests pass calls that throw checked exceptions as lambdas.
         */
        Object run() throws Exception;
    }

    /**
     * Returns the HttpStatusException the call throws. Any other exception, or none at all, fails
     * the test.
     */
    private static HttpStatusException error(Call call) {
        try {
            call.run();
        } catch (HttpStatusException e) {
            return e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no error");
    }

    private static void assertError(int code, String message, Call call) {
        HttpStatusException e = error(call);
        assertEquals(message, e.getMessage());
        assertEquals(code, e.code);
    }
}
