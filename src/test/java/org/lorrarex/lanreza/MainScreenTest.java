/*
 * Tests MainActivity, the WebView screen that shows the saved server, together with the address
 * helpers in OfflineLibrary. Each test starts from resetApp with SERVER saved and builds the
 * activity through start. It then calls the WebViewClient, the back and key handlers or the error
 * panel directly, and checks what was loaded, shown or started; startedClass reads the next
 * started intent. The link tests cover the lanreza-app bridge. Same-origin pages load in place,
 * bridge links are validated strictly and act only from the server's pages, and all other links go
 * to a browser.
 */
package org.lorrarex.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.lanreza.AppException;
import app.lanreza.OfflineLibrary;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String SERVER = "http://127.0.0.1:8089";

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.saveServer(SERVER);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String startedClass(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives the component class of the next started intent, or its action for an implicit
        // intent such as a browser view, or null when nothing was started.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void loadErrorShowsThePanelWhoseButtonsRetryChangeServerAndOpenDownloads() {
        // Two done items and one downloading item: the downloads button should count only the done
        // ones.
        TestSupport.store(
                TestSupport.item("movie", "a", SERVER, 7, "done", null, null, null, 0, 0, false, Collections.emptyList()),
                TestSupport.item("movie", "b", SERVER, 7, "done", null, null, null, 0, 0, false, Collections.emptyList()),
                TestSupport.item("movie", "c", SERVER, 7, "downloading", null, null, null, 0, 0, false, Collections.emptyList()));
        MainActivity main = start();
        // When not on a TV, the start page is the server root.
        assertEquals(SERVER + "/", shadowOf(main.webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        // Simulates the WebView failing to load /shows. The panel replaces the page, and the
        // failed URL is what a retry loads.
        client.onReceivedError(main.webView, -2, "net::ERR_CONNECTION_REFUSED", SERVER + "/shows");
        assertEquals(View.VISIBLE, main.errorPanel.getVisibility());
        assertEquals(View.INVISIBLE, main.webView.getVisibility());
        assertEquals(main.getString(R.string.error_unreachable, SERVER, "net::ERR_CONNECTION_REFUSED"), main.errorText.getText().toString());
        assertEquals("Watch 2 downloads", main.downloadsButton.getText().toString());
        // When there are finished downloads, focus goes to the downloads button.
        assertTrue(main.downloadsButton.isFocused());

        // Retry reloads the failed URL, hides the panel and clears lastUrl.
        main.retryButton.performClick();
        assertEquals(SERVER + "/shows", shadowOf(main.webView).getLastLoadedUrl());
        assertEquals(View.GONE, main.errorPanel.getVisibility());
        assertNull(main.lastUrl);

        main.findViewById(R.id.change_server).performClick();
        assertEquals(SetupActivity.class.getName(), startedClass(main));
        main.downloadsButton.performClick();
        assertEquals(DownloadsActivity.class.getName(), startedClass(main));
    }

    @Test
    public void withoutFinishedDownloadsTheErrorPanelFocusesRetry() {
        MainActivity main = start();
        // A null failing URL falls back to the server root for retry. With no done downloads, the
        // button keeps its plain title and the retry button takes focus.
        main.showError(null, "down");
        assertEquals(main.getString(R.string.downloads_title), main.downloadsButton.getText().toString());
        assertTrue(main.retryButton.isFocused());
        assertEquals(SERVER + "/", main.lastUrl);
    }

    @Test
    public void webLinksOpenDownloadsOrABrowserOrShowTheBadLinkToast() {
        MainActivity main = start();
        WebView web = main.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning false lets the WebView load same-origin pages itself.
        assertFalse(client.shouldOverrideUrlLoading(web, SERVER + "/movies"));
        assertTrue(client.shouldOverrideUrlLoading(web, "lanreza-app://downloads"));
        assertEquals(DownloadsActivity.class.getName(), startedClass(main));

        // Links that lead off the server are handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/trailer"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/trailer", view.getDataString());

        // A download link without an id is refused with a toast and leaves the screen not
        // suspended.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanreza-app://download?type=movie"));
        assertEquals(main.getString(R.string.download_bad_link), ShadowToast.getTextOfLatestToast());
        assertFalse(main.getSuspended());
    }

    @Test
    public void bridgeLinksAreParsedStrictly() {
        MainActivity main = start();
        WebView web = main.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The refused links are, in order: a trailing &, a repeated id, an unknown type, an empty
        // id, a season on a movie, seasons 99999 and -1, an unknown parameter, parameters on
        // downloads, an unknown host and a bad percent escape.
        String[] refused = {
            "lanreza-app://download?type=movie&id=a&", "lanreza-app://download?type=movie&id=a&id=b",
            "lanreza-app://download?type=book&id=a", "lanreza-app://download?type=movie&id=",
            "lanreza-app://download?type=movie&id=a&season=1", "lanreza-app://download?type=series&id=a&season=99999",
            "lanreza-app://download?type=series&id=a&season=-1", "lanreza-app://download?type=movie&id=a&x=1",
            "lanreza-app://downloads?x=1", "lanreza-app://other", "lanreza-app://download?type=movie&id=%ZZ",
        };
        for (String url : refused) {
            // Resetting the toasts means each check sees only the toast of its own link.
            ShadowToast.reset();
            assertTrue(url, client.shouldOverrideUrlLoading(web, url));
            assertEquals(url, main.getString(R.string.download_bad_link), ShadowToast.getTextOfLatestToast());
            assertFalse(url, main.getSuspended());
        }
        // A good link starts preparing; the one-at-a-time lock is released when the plan returns.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanreza-app://download?type=series&id=a+b&season=02"));
        // Both a+b as an id and the zero-padded season 02 are accepted.
        assertEquals(main.getString(R.string.download_preparing), ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSuspended());
        TestSupport.waitFor(() -> !main.getSuspended());

        // From a page that isn't on the server, bridge links do nothing.
        web.loadUrl("https://example.org/");
        shadowOf(main).clearNextStartedActivities();
        // The bridge link is still consumed, returning true, but no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanreza-app://downloads"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void serverAddressesAreNormalizedOrRefused() throws AppException {
        assertEquals("http://nas.local", OfflineLibrary.normalizeServerUrl(" NAS.local/ "));
        assertEquals("https://host:8443", OfflineLibrary.normalizeServerUrl("HTTPS://Host:8443"));
        assertEquals("http://192.168.1.4:3000", OfflineLibrary.normalizeServerUrl("192.168.1.4:3000"));
        String[][] refused = {
            {"", "Enter the address of your Lanreza server."},
            {"ftp://host", "The address must start with http:// or https://."},
            {"http://user@host", "Leave the user name out of the address; you log in on the next screen."},
            {"http://host:0", "The port must be between 1 and 65535."},
            {"http://host:70000", "The port must be between 1 and 65535."},
            {"http://host/app", "Enter only the server, without a page, e.g. http://192.168.1.10:3000."},
            {"http://host/?a=1", "Enter only the server, without a page, e.g. http://192.168.1.10:3000."},
            {"http://ho st", "That isn't a valid address."},
        };
        // Each address must throw AppException with exactly its message; reaching the
        // AssertionError means the address was accepted.
        for (String[] c : refused) {
            try {
                OfflineLibrary.normalizeServerUrl(c[0]);
                throw new AssertionError(c[0]);
            } catch (AppException e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    @Test
    public void sameOriginNeedsSchemeHostAndPortAndNoUserInfo() {
        // Explicit default ports 80 and 443 match the bare origin. Case is ignored, and paths and
        // fragments don't matter.
        assertTrue(OfflineLibrary.isSameOrigin("http://host", "HTTP://HOST:80/tv#home"));
        assertTrue(OfflineLibrary.isSameOrigin("https://host", "https://host:443/x"));
        assertFalse(OfflineLibrary.isSameOrigin("http://host", "https://host/"));
        assertFalse(OfflineLibrary.isSameOrigin("http://host:3000", "http://host/"));
        assertFalse(OfflineLibrary.isSameOrigin("http://host", "http://other/"));
        // User info in the URL fails the match even when scheme, host and port agree.
        assertFalse(OfflineLibrary.isSameOrigin("http://host", "http://me@host/"));
        assertFalse(OfflineLibrary.isSameOrigin("http://host", "not a url"));
        // Unparsable text and custom schemes give false rather than an exception.
        assertFalse(OfflineLibrary.isSameOrigin("http://host", "lanreza-app://downloads"));
    }

    @Test
    public void onATvBackTwiceOnTheStartScreensExitsAndMenuOpensSetup() {
        UiModeManager ui = (UiModeManager) TestSupport.context().getSystemService(Context.UI_MODE_SERVICE);
        // In TV mode the start page is SERVER/tv.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity main = start();
        assertEquals(SERVER + "/tv", shadowOf(main.webView).getLastLoadedUrl());

        // Back-to-exit applies on /tv#home, one of the start screens.
        main.webView.loadUrl(SERVER + "/tv#home");
        // A device's clock counts from boot; the first press is never within two seconds of it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2.5 s is past the window, so this press counts as a first press again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This press comes 1.5 s after the previous one, within the window, so the activity
        // finishes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // On a TV the menu key opens SetupActivity.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(SetupActivity.class.getName(), startedClass(main));
    }

    @Test
    public void backWalksTheErrorPanelThenHistoryBeforeLeaving() {
        MainActivity main = start();
        main.webView.loadUrl(SERVER + "/movies");
        shadowOf(main.webView).setCanGoBack(true);
        // With an error shown and history available, one back press hides the panel, clears
        // lastUrl and goes back once.
        main.showError(SERVER + "/movies/1", "down");
        main.onBackPressed();
        assertEquals(View.GONE, main.errorPanel.getVisibility());
        assertNull(main.lastUrl);
        assertEquals(1, shadowOf(main.webView).getGoBackInvocations());

        shadowOf(main.webView).setCanGoBack(false);
        // With no history, back closes the activity even though the error panel is showing.
        main.showError(null, "down");
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
