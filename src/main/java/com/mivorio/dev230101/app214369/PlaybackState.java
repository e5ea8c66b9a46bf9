/*
 * Playback phases of a playlist; a new playlist starts STOPPED.
 */
package com.mivorio.dev230101.app214369;

public enum PlaybackState {
    STOPPED,
    PREPARING,
    PLAYING,
    PAUSED
}
