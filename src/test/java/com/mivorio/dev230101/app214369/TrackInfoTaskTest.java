/*
 * Checks that the three TrackInfoTask kinds hand a TrackMetadata to their receiver. The stream
 * task parses a Shoutcast status page served locally; the file and asset tasks read title and
 * bitrate that Robolectric's metadata retriever shadow returns. run clears a one-slot holder,
 * executes the task and pumps the looper and services until the receiver fires. Each task must
 * therefore deliver something even when it fails, and the tests expect the shared
 * TrackMetadata.empty() instance in that case.
 */
package com.mivorio.dev230101.app214369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * A one-element array, so the receiver lambda can store into it.
     */
    private final TrackMetadata[] received = new TrackMetadata[1];
    private final TrackInfoReceiver receiver = metadata -> received[0] = metadata;

    @SafeVarargs
    private final <P> TrackMetadata run(TrackInfoTask<P> task, P... params) throws Exception {
        // Cleared so await waits for this run's result and not the last one.
        received[0] = null;
        task.execute(params);
        TestHost.await(() -> received[0] != null);
        return received[0];
    }

    @Test
    public void streamTaskReadsShoutcastStatusLine() throws Exception {
        // The server answers only "/7.html" but the task gets a "/stream" URL, so the asserted
        // values can only come back if the task fetches "/7.html" on the same host and port.
        HttpServer server = TestHost.serve("/7.html", 200, "text/html",
                "<html><body>12,1,40,100,30,128,Artist - Song, Live</body></html>".getBytes());
        TrackMetadata metadata = run(new StreamInfoTask(receiver), TestHost.url(server, "/stream"));
        // The first six comma-separated numbers map in order to these fields; everything after
        // them, inner comma included, is the title.
        assertEquals(Arrays.asList(12, 1, 40, 100, 30, 128), Arrays.asList(metadata.currentListeners, metadata.status,
                metadata.peakListeners, metadata.maxListeners, metadata.totalListeners, metadata.bitrate));
        assertEquals("Artist - Song, Live", metadata.getSongTitle());
        server.stop(0);

        // A page without the comma list must give the empty metadata.
        HttpServer other = TestHost.serve("/7.html", 200, "text/html", "<html>It works</html>".getBytes());
        assertSame(TrackMetadata.empty(), run(new StreamInfoTask(receiver), TestHost.url(other, "/stream")));
        // With the server stopped the connection fails, and the empty metadata must still arrive.
        other.stop(0);
        assertSame(TrackMetadata.empty(), run(new StreamInfoTask(receiver), TestHost.url(other, "/stream")));
    }

    @Test
    public void fileAndAssetTasksReadTitleAndBitrate() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        TrackMetadata file = run(new FileInfoTask(receiver), "/sdcard/song.mp3");
        assertEquals("Song", file.getSongTitle());
        // The retriever reports bits per second, so 128000 must come out as 128.
        assertEquals(128, file.bitrate);

        // Makes the data-source call for this path throw, and the task must still deliver the
        // empty metadata.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new IllegalArgumentException());
        assertSame(TrackMetadata.empty(), run(new FileInfoTask(receiver), "/sdcard/gone.mp3"));

        AssetFileDescriptor fd = TestHost.context().getAssets().openFd("sounds/horn.wav");
        // The shadow's key must match the descriptor, offset and length the task uses, so the same
        // fd is passed to the task.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Horn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        TrackMetadata asset = run(new AssetInfoTask(receiver), fd);
        assertEquals("Horn", asset.getSongTitle());
        assertEquals(64, asset.bitrate);
    }
}
