/*
 * Extracts track metadata for a shipped asset on TrackInfoTask's background thread. The retriever
 * is pointed at the descriptor's byte range, and the finally block closes the descriptor before
 * the early return too. read() then turns the retriever into the result.
 */
package com.mivorio.dev230101.app214369;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate of a shipped sound; the descriptor is closed.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers a region of a larger file, so the start offset and length
            // bound the read.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return TrackMetadata.empty();
        } finally {
            try {
                fds[0].close();
            } catch (IOException ignored) {
            }
        }
        return read(retriever);
    }
}
