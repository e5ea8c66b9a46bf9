/*
 * Robolectric tests for AudioCacheService together with AudioCacheSaver, AudioCacheLoader,
 * FileDownloader and AudioCacheMap, fed by a local HttpServer that returns a fixed body. setUp
 * records every cache broadcast, binds the service, takes the instance behind the binder and makes
 * FILE current. Because that file does not exist yet, the load reports ERROR; setUp waits for it
 * and then clears the list, so each test counts only its own broadcasts. The tests check per-URL
 * status sequences read from broadcast extras, files on disk, foreground state, and maps that are
 * saved and then read back.
 */
package com.mivorio.dev230101.app214369;

import static com.mivorio.dev230101.app214369.TestHost.APP;
import static com.mivorio.dev230101.app214369.TestHost.actions;
import static com.mivorio.dev230101.app214369.TestHost.context;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivorio.dev230101.app214369.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache service's broadcast actions; setUp records all seven kinds.
     */
    private static final String CACHE = APP + "AudioCache.broadcast.";
    /**
     * The cache file setUp makes current; it is absent until a save writes it.
     */
    private static final String FILE = "audio_cache.dat";

    /**
     * The body the local server returns, compared byte for byte with the downloaded files.
     */
    private final byte[] body = "ID3-sound".getBytes();
    private HttpServer server;
    private List<Intent> received;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = TestHost.serve("/", 200, "audio/mpeg", body);
        received = TestHost.record(CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED",
                CACHE + "ERROR", CACHE + "STATUS_CHANGE", CACHE + "ALREADY_IN_CACHE");
        // bound and made current as Audio20767's cacheConnection does
        ServiceBinder<?> binder = (ServiceBinder<?>) TestHost.service(AudioCacheService.class).onBind(null);
        // The tests work on the service instance behind the binder.
        service = (AudioCacheService) binder.serviceReference.get();
        service.setCurrentFile(FILE, true);
        // a first start: the cache file is not there yet
        TestHost.await(() -> actions(received).contains("ERROR"));
        // Clearing the list leaves each test only its own broadcasts, so counts start at zero.
        received.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return TestHost.url(server, "/" + name);
    }

    /**
     * Collects, in arrival order, the EXTRA_STATUS values of broadcasts whose EXTRA_FILE equals
     * the URL; broadcasts without a status are skipped.
     */
    private List<String> statuses(String url) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)) && intent.hasExtra(AudioCacheService.EXTRA_STATUS)) {
                result.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return result;
    }

    /**
     * Counts recorded broadcasts whose short action name matches, e.g. "SAVED".
     */
    private int count(String action) {
        return java.util.Collections.frequency(actions(received), action);
    }

    /**
     * Starts the service with an action and the URL as FROM_URI, the intent path rather than the
     * bound API.
     */
    private void start(String action, String url) {
        context().startService(new Intent(action, null, context(), AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
    }

    @Test
    public void downloadsThroughBoundApiThenSaves() throws Exception {
        String one = url("one.mp3");
        String two = url("two.mp3");
        // Both downloads are accepted, and the service is in the foreground while they run.
        assertTrue(service.download(one));
        assertTrue(service.download(two));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Both downloads produce a single SAVED; each URL's statuses run QUEUED, DOWNLOADING,
        // DOWNLOADED, and its file sits in the cache directory holding the served bytes.
        TestHost.await(() -> count("SAVED") == 1);
        for (String url : Arrays.asList(one, two)) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
            assertTrue(service.getItem(url).pinned);
            File file = new File(service.getFilePath(url));
            assertEquals(service.getCacheDirPath(), file.getParent());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        }
        assertEquals(2, count("DOWNLOADED"));
        // With nothing left to download the foreground ends, and the cache map has been written to
        // FILE.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(context().getFileStreamPath(FILE).exists());
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndOfflineStartsNothing() throws Exception {
        String url = url("one.mp3");
        service.download(url);
        TestHost.await(() -> count("SAVED") == 1);

        // A URL that is already downloaded is still accepted, but it starts no service, keeps the
        // foreground off and ends with an ALREADY_IN_CACHE broadcast.
        assertTrue(service.download(url));
        assertNull(shadowOf(context()).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        TestHost.idle();
        assertEquals("ALREADY_IN_CACHE", actions(received).get(received.size() - 1));

        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download refuses a new URL and starts nothing.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.download(url("two.mp3")));
        assertNull(shadowOf(context()).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void startIntentsDownloadAndDelete() throws Exception {
        String url = url("one.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, url);
        TestHost.await(() -> count("DOWNLOADED") == 1);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // Deleting removes the file, clears the pin and sets the entry back to READY.
        start(AudioCacheService.ACTION_DELETE, url);
        TestHost.await(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void savedCacheLoadsAfterRestart() throws Exception {
        String url = url("one.mp3");
        // Builds a downloaded, pinned entry with a generated file path directly, with no fetch.
        service.cache.setFilePath(url, service.cache.generateFilePath(url));
        service.setPinned(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADED);
        String fileName = service.getFileName(url);
        // Records the saver's own completion broadcast, which is separate from the cache's SAVED.
        List<Intent> written = TestHost.record(APP + "AudioCacheSaver.broadcast.SAVED");
        context().startService(new Intent(AudioCacheService.ACTION_SAVE, null, context(), AudioCacheService.class));
        TestHost.startServices();
        // a change made after the saver wrote, before its result is handled, is saved on destroy
        AudioCacheSaver saver = TestHost.service(AudioCacheSaver.class);
        // Polls until the saver has stopped itself, so that the change below is made after its
        // run.
        while (!shadowOf(saver).isStoppedBySelf()) {
            Thread.sleep(10);
        }
        Thread.sleep(2);
        String later = url("two.mp3");
        service.setStatus(later, CacheStatus.READY);
        TestHost.await(() -> count("SAVED") == 1);

        // a new process: a new service and no maps in memory
        service.onDestroy();
        TestHost.await(() -> written.size() == 2);
        // Unregistering the map for FILE makes the restarted service read it from disk.
        AudioCacheService.registerCacheMap(FILE, null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.setCurrentFile(FILE, true);
        TestHost.await(() -> count("LOADED") == 1);
        // The reload restores the status, the pin, the file name and the entry added after the
        // first save.
        assertEquals(CacheStatus.DOWNLOADED, restarted.getItem(url).status);
        assertTrue(restarted.getItem(url).pinned);
        assertEquals(fileName, restarted.getFileName(url));
        assertEquals(CacheStatus.READY, restarted.getItem(later).status);

        // Making a file current that does not exist reports ERROR.
        restarted.setCurrentFile("missing.dat", true);
        TestHost.await(() -> count("ERROR") == 1);
    }

    @Test
    public void mergesAndDeletesSecondCacheFile() throws Exception {
        String mine = url("one.mp3");
        String theirs = url("two.mp3");
        service.setStatus(mine, CacheStatus.READY);
        // A separate map holding a different URL, written to a second cache file.
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setStatus(theirs, CacheStatus.READY);
        File file = context().getFileStreamPath("Audio20767_cache.dat");
        other.writeTo(file);

        // The loader merges that file into the current cache and then deletes the file.
        context().startService(new Intent(context(), AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "Audio20767_cache.dat")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        TestHost.await(() -> !file.exists());
        assertTrue(service.isAvailable(mine));
        assertTrue(service.isAvailable(theirs));
        // The merged file's name is then reported as not found, and FILE's registered map is still
        // the service's own instance, merged in place.
        assertTrue(AudioCacheService.isNotFound(service, "Audio20767_cache.dat"));
        assertTrue(AudioCacheService.getCacheMap(FILE) == service.cache);
    }

    @Test
    public void downloadForFormerFileGoesThroughUpdater() throws Exception {
        String url = url("one.mp3");
        service.download(url);
        // Switching the current file while the download runs sends its result to the former file
        // on disk rather than to the current map.
        service.setCurrentFile("other.dat", false);
        TestHost.await(() -> count("DOWNLOADED") == 1);

        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isAvailable(url));
        // Reads FILE straight from disk to confirm that the finished download was recorded there
        // as downloaded and pinned, with its file present.
        AudioCacheMap former = AudioCacheMap.readFrom(context().getFileStreamPath(FILE), 16);
        assertEquals(CacheStatus.DOWNLOADED, former.getStatus(url));
        assertTrue(former.getItem(url).pinned);
        assertTrue(new File(former.getFilePath(url)).exists());

        // a failed download for a former file still ends the foreground
        HttpServer missing = TestHost.serve("/", 404, "text/plain", new byte[0]);
        // A download that will fail with 404 keeps the service in the foreground until the cache
        // switches back to FILE, after which the foreground stops.
        assertTrue(service.download(TestHost.url(missing, "/lost.mp3")));
        assertFalse(shadowOf(service).isForegroundStopped());
        service.setCurrentFile(FILE, false);
        TestHost.await(() -> shadowOf(service).isForegroundStopped());
        missing.stop(0);
    }

    @Test
    public void downloaderErrorAndCancelSetStatus() throws Exception {
        HttpServer missing = TestHost.serve("/", 404, "text/plain", new byte[0]);
        String lost = TestHost.url(missing, "/lost.mp3");
        // A 404 ends with status ERROR, and the EXTRA_FILE text of the last ERROR broadcast
        // mentions the code.
        service.download(lost);
        TestHost.await(() -> statuses(lost).contains("ERROR"));
        missing.stop(0);
        Intent error = received.get(received.size() - 1);
        assertEquals("ERROR", actions(received).get(received.size() - 1));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));

        // The handler waits on the latch for up to ten seconds before answering, which holds the
        // download in DOWNLOADING while the cancel is sent.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        String url = TestHost.url(slow, "/slow.mp3");
        service.download(url);
        TestHost.await(() -> statuses(url).contains("DOWNLOADING"));
        // The cancel goes straight to FileDownloader with the URL, and the status turns CANCELLED.
        context().startService(new Intent(APP + "FileDownloader.action.CANCEL", null, context(), FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        TestHost.await(() -> statuses(url).contains("CANCELLED"));
        // Releasing the latch lets the held handler finish before the server stops; only the first
        // three statuses are compared because later ones may follow.
        release.countDown();
        slow.stop(1);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url).subList(0, 3));
    }

    @Test
    public void mergeKeepsTheEntryThatHasAFile() {
        // map has a with a file, while other has a only as QUEUED and b with a file; after
        // merging, a keeps map's file and NONE status because the incoming entry has no file, and
        // b is added.
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFilePath("a", "/cache/a.mp3");
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setStatus("a", CacheStatus.QUEUED);
        other.setFilePath("b", "/cache/b.mp3");
        map.mergeFrom(other);
        assertEquals("a.mp3", map.getFileName("a"));
        assertEquals(CacheStatus.NONE, map.getStatus("a"));
        assertEquals("b.mp3", map.getFileName("b"));

        // Once other's a has a file as well, the incoming entry replaces map's, giving QUEUED with
        // a2.mp3.
        other.setFilePath("a", "/cache/a2.mp3");
        map.mergeFrom(other);
        assertEquals(CacheStatus.QUEUED, map.getStatus("a"));
        assertEquals("a2.mp3", map.getFileName("a"));
    }

    @Test
    public void fullCacheDropsOldestUnpinnedEntryWithItsFile() throws Exception {
        // One pinned entry, the old entry with a real file and defaultCacheSize() - 2 fillers fill
        // the cache exactly; with a size of 16 that would be 1 + 1 + 14.
        service.setPinned("pinned", true);
        String path = service.cache.generateFilePath(url("old.mp3"));
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        service.cache.setFilePath("old", path);
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++) {
            service.setStatus("filler" + i, CacheStatus.READY);
        }
        assertTrue(service.isAvailable("old"));
        // The one entry over capacity evicts old, the oldest unpinned entry, rather than the
        // earlier pinned one, and deletes its file.
        service.setStatus("newest", CacheStatus.READY);

        assertFalse(service.isAvailable("old"));
        assertTrue(service.isAvailable("pinned"));
        assertFalse(new File(path).exists());
        TestHost.idle();
        // The eviction's DELETED broadcast is the second to last one recorded and names old as
        // FROM_URI.
        Intent deleted = received.get(received.size() - 2);
        assertEquals("DELETED", actions(received).get(received.size() - 2));
        assertEquals("old", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
