package org.lorrarex.lanreza;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.LanrezaServer;

/** Tests against the stand-in server on 127.0.0.1, saved as the app's server. */
abstract class ServerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    LanrezaServer server;
    String url;

    @Before
    public void startServer() throws Exception {
        TestSupport.resetApp();
        server = TestSupport.server(folder.newFolder());
        url = "http://127.0.0.1:" + server.start(0);
        TestSupport.saveServer(url);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
