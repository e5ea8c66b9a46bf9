package com.mivorio.dev230101.app214369;

/**
 * What the track info tasks found out about a track. The listener figures and the status come
 * from a live stream's server; the bitrate is in kbit/s.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /**
     * Non-zero while the stream's source is on air.
     */
    int status;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle;

    /**
     * The shared instance that stands for "nothing found".
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    final String getSongTitle() {
        return (songTitle != null) ? songTitle : "";
    }
}
