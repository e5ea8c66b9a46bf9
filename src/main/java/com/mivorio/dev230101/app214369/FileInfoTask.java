/*
 * Opens a local path or a network URL with MediaMetadataRetriever on the background thread, then
 * hands the opened retriever to the base task's read step.
 */
package com.mivorio.dev230101.app214369;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the title and bitrate of a sound file, or of a sound at a URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs go through the overload that takes request headers, here an empty map.
            if (URLUtil.isNetworkUrl(paths[0])) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
        } catch (RuntimeException e) {
            release(retriever);
            return TrackMetadata.empty();
        }
        return read(retriever);
    }
}
