package com.mivorio.dev230101.app214369;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds a track's metadata off the main thread and hands it to the receiver on it;
 * TrackMetadata.empty() when nothing could be read.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    private final TrackInfoReceiver receiver;

    TrackInfoTask(TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * The title and bitrate of the retriever's source; the retriever is released.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                metadata.bitrate = Integer.parseInt(bitrate) / 1000;
            }
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // declared by newer platforms only
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        receiver.receive(trackMetadata);
    }
}
