/*
 * Callback that TrackInfoTask invokes on the main thread with the metadata it found.
 */
package com.mivorio.dev230101.app214369;

public interface TrackInfoReceiver {
    void receive(TrackMetadata trackMetadata);
}
