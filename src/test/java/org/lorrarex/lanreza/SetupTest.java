package org.lorrarex.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.LanrezaServer;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LanrezaServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        server = TestSupport.server(folder.newFolder());
        port = server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String saved() {
        return TestSupport.context().getSharedPreferences("lanreza", Context.MODE_PRIVATE).getString("server", null);
    }

    @Test
    public void firstStartGoesThroughSetupToTheServersStartPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        setup.address.setText("  127.0.0.1:" + port + "/ ");
        setup.connect.performClick();
        String normalized = "http://127.0.0.1:" + port;
        assertEquals(normalized, setup.address.getText().toString());
        assertEquals(setup.getString(R.string.connecting, normalized), setup.status.getText().toString());
        assertTrue(setup.connecting);

        TestSupport.waitFor(() -> setup.isFinishing());
        assertEquals(normalized, saved());
        Intent launched = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());

        MainActivity started = Robolectric.buildActivity(MainActivity.class, launched).setup().get();
        ShadowWebView web = shadowOf(started.webView);
        assertEquals(normalized + "/", web.getLastLoadedUrl());
    }

    @Test
    public void blankAddressIsRefusedInTheErrorColour() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.address.setText("   ");
        setup.connect.performClick();
        assertEquals("Enter the address of your Lanreza server.", setup.status.getText().toString());
        assertEquals(setup.getResources().getColor(R.color.error), setup.status.getCurrentTextColor());
        assertTrue(!setup.connecting);
    }

    @Test
    public void keyboardGoAndHardwareEnterConnectOnce() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.address.setText("127.0.0.1:" + port);
        setup.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(setup.connecting);
        TestSupport.waitFor(() -> setup.isFinishing());

        SetupActivity second = Robolectric.buildActivity(SetupActivity.class).setup().get();
        second.address.setText("127.0.0.1:" + port);
        second.address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(second.connecting);
        TestSupport.waitFor(() -> second.isFinishing());
    }

    @Test
    public void aServerThatIsNotLanrezaOffersUseAnyway() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        other.start();
        try {
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            setup.address.setText("http://127.0.0.1:" + other.getAddress().getPort());
            setup.connect.performClick();
            TestSupport.waitFor(() -> setup.useAnyway.getVisibility() == View.VISIBLE);
            assertEquals("Something answered at this address, but it isn't Lanreza (HTTP 404).", setup.status.getText().toString());
            assertTrue(!setup.connecting);
            assertNull(saved());
            setup.useAnyway.performClick();
            assertEquals("http://127.0.0.1:" + other.getAddress().getPort(), saved());
            assertTrue(setup.isFinishing());
        } finally {
            other.stop(0);
        }
    }
}
