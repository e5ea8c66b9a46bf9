/*
 * Saves an in-memory audio cache to disk on the IntentService worker thread. It looks up the map
 * AudioCacheService registered under the requested file name, writes it to the app-private file of
 * that name and reports SAVED or ERROR by local broadcast with the file name. The service holds
 * foreground status from onCreate to onDestroy, covering every queued request.
 */
package com.mivorio.dev230101.app214369;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app file of that name. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.mivorio.dev230101.app214369.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214369.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214369.extra.FILENAME";
    // AudioCacheService creates this channel
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The quiet notification the saver and the updater show while they write a cache file.
     */
    static Notification foregroundNotification(Context context) {
        // Built on the audio_cache channel; setOnlyAlertOnce keeps a repeated post of the same
        // notification from alerting again.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status is taken before any request is handled, and the saver and updater use
        // different ids, 2 and 3, so their notifications are separate.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // The action starts as ERROR, so an unregistered name and a failed write both report
        // ERROR; only a successful write switches it to SAVED.
        Intent result = new Intent(BROADCAST_ERROR);
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
