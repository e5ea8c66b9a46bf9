package com.mivorio.dev230101.app214369;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Keys are the track URLs.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }

    void setStatus(String url, CacheItem.CacheStatus status);

    void setProgressStatus(String url, int percent, CacheItem.CacheStatus status);

    void setProgress(String url, int percent);

    CacheItem getItem(String url);

    boolean isAvailable(String url);

    boolean hasFile(String url);

    String getFilePath(String url);

    String getFileName(String url);

    boolean startDownload(String url, boolean clearExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String url);

    boolean download(String url);

    void setPinned(String url, boolean pinned);

    // not getCacheDir, which Context has with a File result
    String getCacheDirPath();
}
