/*
 * Marks one downloaded track in a named cache file on the IntentService worker thread and saves
 * it. It uses the map AudioCacheService already holds for that name, or else reads the file, or
 * else starts an empty map, and registers the result so later requests reuse it. It then stores
 * the file path, pins the entry, sets DOWNLOADED and rewrites the whole file. Requests with any
 * other action are dropped without a broadcast.
 */
package com.mivorio.dev230101.app214369;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one and saves that file.
 * The broadcast carries the request's extras, the autoplay ones among them. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "com.mivorio.dev230101.app214369.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214369.AudioCacheUpdater.broadcast.ERROR";
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app214369.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app214369.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app214369.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app214369.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // putExtras copies every extra of the request, so receivers get the file name, key, path
        // and any autoplay data back whatever the outcome.
        Intent result = new Intent(BROADCAST_ERROR).putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            // the file's map may still be in memory; else it is read, or begun
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                cache = file.exists()
                        ? AudioCacheMap.readFrom(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                AudioCacheService.registerCacheMap(filename, cache);
            }
            cache.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            // Pinning keeps this entry from being evicted when later insertions trim the map.
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.writeTo(file);
            result.setAction(BROADCAST_SAVED);
        } catch (IOException e) {
            // An IOException from reading or writing leaves the action at ERROR, and the broadcast
            // is still sent.
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
