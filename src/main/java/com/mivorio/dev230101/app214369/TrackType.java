package com.mivorio.dev230101.app214369;

/**
 * Where a track's sound comes from; the track types arrays hold these names.
 */
public enum TrackType {
    ASSET,
    FILE,
    URL,
    STREAM;

    final boolean isLiveStream() {
        return this == STREAM;
    }
}
