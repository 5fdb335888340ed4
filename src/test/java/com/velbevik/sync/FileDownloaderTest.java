/*
 * A local HttpServer on a free port answers 200 with the five MAP bytes for any path ending in
 * ".map", and 404 with "missing" for any other path. The tests call two FileDownloader.download
 * overloads: one that writes to a path or File and returns a boolean, and one with a null target
 * whose result is null on a 404 and otherwise has the body's length.
 */
package com.velbevik.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String baseUrl;
    private static final byte[] MAP = { 1, 2, 3, 4, 5 };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into baseUrl.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // getPath() leaves out the query, so "/weather?q=Paris" is matched as "/weather" and
            // gets the 404.
            boolean found = exchange.getRequestURI().getPath().endsWith(".map");
            byte[] answer = found ? MAP : "missing".getBytes("UTF-8");
            // The content length equals the body length, so the client reads exactly those bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, before the next test starts another one.
        server.stop(0);
    }

    @Test
    public void savesTheFileIntoANewFolder() throws Exception {
        // The "map" folder does not exist yet, so download has to create it.
        File target = new File(folder.getRoot(), "map/paris.map");

        assertTrue(FileDownloader.download(baseUrl + "/paris/paris.map", target.getPath(), null));
        assertArrayEquals(MAP, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failedDownloadLeavesNoFile() {
        File target = new File(folder.getRoot(), "doc_3");

        assertFalse(FileDownloader.download(baseUrl + "/doc_3", target, null));
        // After a 404, no file, not even an empty one, is left at the target.
        assertFalse(target.exists());
        assertNull(FileDownloader.download(baseUrl + "/weather?q=Paris", null, false, null, 1000, 1000));
        // 5 is MAP's length, which shows the body itself comes back, not the "missing" text.
        assertEquals(5, FileDownloader.download(baseUrl + "/x.map", null, false, null, 1000, 1000).length());
    }
}
