/*
 * Tests FileDownloader against local HTTP servers, mostly by calling onHandleIntent on the test
 * thread and then idling so the recorded broadcasts arrive. received collects five broadcast
 * actions in order. request builds a download intent with source URL and target path, and lists
 * text/html as refused. error reads the message of the newest broadcast. The cancel test alone
 * starts work through onStartCommand, so a cancel can be sent while a transfer is still blocked.
 */
package com.mivorio.dev230101.app214369;

import static com.mivorio.dev230101.app214369.TestHost.APP;
import static com.mivorio.dev230101.app214369.TestHost.actions;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = APP + "FileDownloader.broadcast.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<Intent> received;
    private FileDownloader downloader;

    @Before
    public void setUp() {
        received = TestHost.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        // Only create is run; most tests pass their intents to onHandleIntent themselves, so each
        // download finishes before the call returns.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    private Intent request(String url, File to) {
        Intent intent = new Intent(TestHost.context(), FileDownloader.class);
        intent.putExtra(APP + "extra.FROM_URI", url);
        intent.putExtra(APP + "extra.TO_PATH", to.getPath());
        // Refusing text/html is what makes the /page request in reportsErrorsAndLeavesNoFile fail.
        intent.putStringArrayListExtra(APP + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private String error() {
        return received.get(received.size() - 1).getStringExtra(APP + "extra.ERROR_MESSAGE");
    }

    @Test
    public void downloadsIntoDirectoryUnderGuessedName() throws Exception {
        byte[] body = "RIFF-sound-bytes".getBytes();
        HttpServer server = TestHost.serve("/sounds/boom.mp3", 200, "audio/mpeg", body);
        // The target is the folder and not a file, so the downloader has to take the name boom.mp3
        // from the URL path.
        downloader.onHandleIntent(request(TestHost.url(server, "/sounds/boom.mp3"), folder.getRoot()));
        TestHost.idle();
        server.stop(0);

        File file = new File(folder.getRoot(), "boom.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(received));
        assertEquals(file.getAbsolutePath(), received.get(2).getStringExtra(APP + "extra.TO_PATH"));
        // The PROGRESS broadcast reports the full body size, 16 bytes for "RIFF-sound-bytes".
        assertEquals(body.length, received.get(1).getLongExtra(APP + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void reportsErrorsAndLeavesNoFile() throws Exception {
        // This intent has a target but no source URL, so it fails at once with invalid parameters
        // and sends no DOWNLOADING first. That gives the leading ERROR at the start of the
        // sequence checked at the end of the test.
        downloader.onHandleIntent(new Intent().putExtra(APP + "extra.TO_PATH", folder.getRoot().getPath()));
        TestHost.idle();
        assertEquals(downloader.getString(R.string.error_invalid_parameters), error());

        // The content type carries a charset parameter, yet it must still match the refused
        // text/html.
        HttpServer server = TestHost.serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        File page = new File(folder.getRoot(), "page.mp3");
        downloader.onHandleIntent(request(TestHost.url(server, "/page"), page));
        TestHost.idle();
        assertTrue(error().contains("text/html"));
        assertFalse(page.exists());

        File missing = new File(folder.getRoot(), "missing.mp3");
        // The server has no context for /missing, so it answers 404, and the message must contain
        // that code.
        downloader.onHandleIntent(request(TestHost.url(server, "/missing"), missing));
        TestHost.idle();
        server.stop(0);
        assertTrue(error().contains("404"));
        assertFalse(missing.exists());
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions(received));
    }

    @Test
    public void brokenTransferLeavesNoFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cut.mp3", exchange -> {
            // The response announces 1000 bytes but sends only 10 before closing, so the transfer
            // ends early and must give ERROR and leave no file.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        server.start();
        File file = new File(folder.getRoot(), "cut.mp3");
        downloader.onHandleIntent(request(TestHost.url(server, "/cut.mp3"), file));
        TestHost.idle();
        server.stop(0);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions(received));
        assertFalse(file.exists());
    }

    @Test
    public void keepsExistingFileWithoutRequest() throws Exception {
        File existing = folder.newFile("kept.mp3");
        Intent intent = request("http://127.0.0.1:9/kept.mp3", existing);
        // With OVERWRITE false and the target already present, only DOWNLOADED is sent, pointing
        // at the existing file.
        intent.putExtra(APP + "extra.OVERWRITE", false);
        downloader.onHandleIntent(intent);
        TestHost.idle();
        assertEquals(Arrays.asList("DOWNLOADED"), actions(received));
        assertEquals(existing.getAbsolutePath(), received.get(0).getStringExtra(APP + "extra.TO_PATH"));
    }

    @Test
    public void cancelStopsDownloadAndDeletesPartialFile() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The server sends one 3 MiB chunk of the 6 MiB it announced, then waits on the latch for
        // up to 10 seconds before sending the rest, so the download is still running when the
        // cancel comes.
        final byte[] chunk = new byte[3 * 1024 * 1024];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/long.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 2L * chunk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(chunk);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(chunk);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        String url = TestHost.url(server, "/long.mp3");
        File file = new File(folder.getRoot(), "long.mp3");
        // Starting through startCommand, and not onHandleIntent, leaves the test thread free to
        // wait for progress and to send the cancel.
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request(url, file)).create().startCommand(0, 1);
        // Waiting for PROGRESS ensures the transfer is underway, so the cancel hits a live
        // download.
        TestHost.await(() -> actions(received).contains("PROGRESS"));

        Intent cancel = new Intent(APP + "FileDownloader.action.CANCEL");
        cancel.putExtra(APP + "extra.FROM_URI", url);
        // The cancel names the download by its source URL and goes through onStartCommand, as a
        // real second start would.
        controller.get().onStartCommand(cancel, 0, 2);
        // Releasing the latch lets the server's handler finish, whether or not the client is still
        // reading.
        release.countDown();
        // Four broadcasts are expected: DOWNLOADING, PROGRESS and then two CANCELLED, checked at
        // indices 2 and 3.
        TestHost.await(() -> received.size() >= 4);
        server.stop(0);

        assertEquals("CANCELLED", actions(received).get(2));
        assertEquals(url, received.get(2).getStringExtra(APP + "extra.FROM_URI"));
        assertEquals("CANCELLED", actions(received).get(3));
        assertFalse(actions(received).contains("DOWNLOADED"));
        assertFalse(file.exists());

        // a cancel is no download request, and one without extras cancels everything
        received.clear();
        controller.get().onHandleIntent(cancel);
        controller.get().onStartCommand(new Intent(APP + "FileDownloader.action.CANCEL"), 0, 3);
        TestHost.idle();
        // Between the two calls exactly one CANCELLED arrives, and no DOWNLOADING or ERROR.
        assertEquals(Arrays.asList("CANCELLED"), actions(received));
    }
}
