/*
 * Loads a saved audio cache from an app-private file on the IntentService worker thread, registers
 * the parsed map with AudioCacheService under the file name, and reports the outcome by local
 * broadcast. The action starts as FILE_NOT_FOUND. It is switched to LOADED or ERROR only when the
 * file exists, so a missing file is not reported as an error. Every broadcast carries the file
 * name and the merge flag, so the receiver can tell which request it answers.
 */
package com.mivorio.dev230101.app214369;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file named EXTRA_FILENAME into a cache map and registers the map under that name.
 * EXTRA_MERGE_AND_DELETE is echoed in the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.mivorio.dev230101.app214369.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev230101.app214369.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214369.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214369.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app214369.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place the saver writes to.
        File file = getFileStreamPath(filename);
        Intent result = new Intent(BROADCAST_FILE_NOT_FOUND);
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file, AudioCacheService.defaultCacheSize()));
                result.setAction(BROADCAST_LOADED);
            } catch (IOException e) {
                e.printStackTrace();
                result.setAction(BROADCAST_ERROR);
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
