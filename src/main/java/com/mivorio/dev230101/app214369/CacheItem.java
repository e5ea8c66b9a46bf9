package com.mivorio.dev230101.app214369;

/**
 * One entry of the audio cache: the cached file's name in the cache folder, its status, and
 * whether it is pinned (kept when the cache is full).
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean pinned;
    CacheStatus status = CacheStatus.NONE;
    String fileName = "";
    /**
     * Playback progress in percent.
     */
    int progress;

    /**
     * The shared item that stands for a URL the cache does not hold; never changed.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
