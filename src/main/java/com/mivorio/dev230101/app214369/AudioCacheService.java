/*
 * Keeps one active AudioCacheMap of downloaded audio items, runs downloads, saves and loads
 * through helper services, and reports every result as a local broadcast. Requests arrive either
 * as command intents in onStartCommand or as AudioCacheApi calls made through the binder from
 * onBind. Four inner receivers, registered in onCreate and removed in onDestroy, turn the helpers'
 * broadcasts into status changes on the active map and into ACTION_* broadcasts. Maps pass between
 * this service and its helpers by file name through the static cacheMaps registry, and saver and
 * loader results count only while their name matches savingFile or loadingFile. Each started
 * download adds to activeCount and pendingUrls, and when the last one ends the cache is saved if
 * lastChangeTime is later than lastSaveTime and the foreground notification is removed.
 */
package com.mivorio.dev230101.app214369;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service and as the AudioCacheApi implementation, so command intents and
 * bound callers act on the same cache field and the same counters.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Becomes the int first argument of every AudioCacheMap this service builds: the field
     * initializer, onCreate and setCurrentFile all pass it through defaultCacheSize.
     */
    private static final long DEFAULT_CACHE_SIZE = 1024L;
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Public ACTION_* result actions are sent only through the local broadcaster, each with
     * CATEGORY_DEFAULT, so a receiver filter needs that category as well as the action to get
     * them.
     */
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev230101.app214369.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.mivorio.dev230101.app214369.AudioCache.broadcast.DELETED";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev230101.app214369.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_SAVED = "com.mivorio.dev230101.app214369.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.mivorio.dev230101.app214369.AudioCache.broadcast.LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev230101.app214369.AudioCache.broadcast.ERROR";
    private static final String ACTION_CANCELLED = "com.mivorio.dev230101.app214369.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_STATUS_CHANGE = "com.mivorio.dev230101.app214369.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev230101.app214369.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Command actions that onStartCommand matches with equals; a command intent with any other
     * action does nothing and still returns START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.mivorio.dev230101.app214369.AudioCache.action.START";
    public static final String ACTION_LOAD = "com.mivorio.dev230101.app214369.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE = "com.mivorio.dev230101.app214369.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET = "com.mivorio.dev230101.app214369.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev230101.app214369.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev230101.app214369.AudioCache.action.DELETE";
    /**
     * Actions sent back by the downloader, saver, loader and updater services; onCreate puts each
     * group in the IntentFilter of its matching inner receiver.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.mivorio.dev230101.app214369.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.mivorio.dev230101.app214369.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.mivorio.dev230101.app214369.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.mivorio.dev230101.app214369.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.mivorio.dev230101.app214369.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "com.mivorio.dev230101.app214369.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.mivorio.dev230101.app214369.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.mivorio.dev230101.app214369.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.mivorio.dev230101.app214369.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.mivorio.dev230101.app214369.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.mivorio.dev230101.app214369.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.mivorio.dev230101.app214369.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_SAVED = "com.mivorio.dev230101.app214369.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.mivorio.dev230101.app214369.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.mivorio.dev230101.app214369.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action of the intent that starts AudioCacheUpdater when a download finishes for a cache file
     * that is no longer the current one.
     */
    private static final String UPDATER_SET_DOWNLOADED = "com.mivorio.dev230101.app214369.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Extra keys shared by commands, result broadcasts and helper intents; for example
     * EXTRA_FROM_URI holds the url that keys an item in the map, and EXTRA_TO_PATH holds its file
     * path.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev230101.app214369.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev230101.app214369.extra.FILE";
    public static final String EXTRA_KEY = "com.mivorio.dev230101.app214369.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev230101.app214369.extra.PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214369.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214369.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app214369.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app214369.extra.TO_PATH";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app214369.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev230101.app214369.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app214369.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app214369.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev230101.app214369.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev230101.app214369.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app214369.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app214369.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app214369.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app214369.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app214369.extra.TOTAL_BYTES";
    /**
     * Not-found marks live in this private preferences file under the key PREFERENCE_KEY_NOT_FOUND
     * plus the cache file name.
     */
    private static final String PREFERENCES_FILE = "AudioCacheService";
    private static final String PREFERENCE_KEY_NOT_FOUND = "notfound_";
    /**
     * Set in onCreate; every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file that the active map belongs to; startDownload stamps it into each
     * download, and the loader and downloader receivers compare results against it.
     */
    String currentFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Stamped by statusListener and by the loader receiver after a load or merge; hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when the saver reports success, to the time that save started, so a change made while
     * it ran still counts. hasChanged compares against this.
     */
    private long lastSaveTime;
    /**
     * Taken by startSaver just before the saver starts, and copied into lastSaveTime only if that
     * save reports SAVER_SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the save in progress; startSaver refuses a second save of the same name, and the
     * saver receiver ignores results for any other name. It starts as null until onCreate sets it
     * to empty, and equals(null) is false, so no result matches before then.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, with the same role for loadFile and the loader receiver that
     * savingFile has for saves.
     */
    private String loadingFile;
    /**
     * A name waiting to be loaded once the running save ends; each saver outcome loads it if it is
     * not empty and then clears it.
     */
    private String queuedFile = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Obtained in onCreate; used to create the channel and to push progress updates under the
     * foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Urls whose downloads are still open. Every removal sets it back to null once it is empty, so
     * isPending treats null and empty the same way.
     */
    private Set<String> pendingUrls;
    /**
     * Built lazily and then reused, so the start notification and each progress update change the
     * same builder; content text and progress are overwritten on each use.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground requests still open. showForeground adds one for every download that
     * startDownload starts. Finished, cancelled or failed downloads that were
     * pending take one away. When it reaches zero, the cache is saved if changed and the
     * notification is removed.
     */
    private int activeCount;
    /**
     * Optional extra callback; statusListener forwards every status change to it after
     * broadcasting, and skips it while it is null.
     */
    private AudioCacheApi.StatusListener apiListener;

    /*package*/ static int defaultCacheSize() {
        return (int)DEFAULT_CACHE_SIZE;
    }

    /**
     * Handles loader results in one of two modes, chosen by EXTRA_MERGE_AND_DELETE: a plain load
     * activates the map of currentFile, while merge-and-delete folds another file's map into the
     * active one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED result without a file name, or with an empty one, is dropped in both modes.
            if (LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge-and-delete: the map loaded under filename absorbs the active map,
                    // becomes the active map under currentFile's name, and the old file is deleted
                    // from disk, marked not found and dropped from the registry.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Stays false unless a map is registered for a name other than
                        // currentFile, so nothing is stamped or broadcast in that case.
                        boolean deleted = false;
                        // remove from cache
                        if ((filename.length() > 0) && !filename.equals(currentFile)) {
                            // do we have a cache?
                            AudioCacheMap cache = getCacheMap(filename);
                            // With no map registered under the name there is nothing to merge, so
                            // the file is neither deleted nor marked.
                            if (cache != null) {
                                // setup and merge
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    // The loaded object is registered under currentFile rather
                                    // than filename, so later saves of the current file write the
                                    // merged entries.
                                    AudioCacheService.this.cache = cache;
                                    registerCacheMap(currentFile, AudioCacheService.this.cache);
                                }
                                // remove from disk/cache
                                String filePath = null;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in a FileDeleteTask and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                if (file != null) {
                                    filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean result) {
                                                // nothing to do
                                            }
                                        }).execute(filePath);
                                    }
                                }
                                // mark as deleted
                                markNotFound(AudioCacheService.this, filename);
                                // remove from cache
                                if ((filename.length() > 0) && (cacheMaps != null)) {
                                    // A later getCacheMap for the old name returns null after
                                    // this, so a later plain load of that name starts from an
                                    // empty map.
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            //
                            lastChangeTime = System.currentTimeMillis();
                            //
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Plain loads matter only for the current file. Loads of any other file
                        // are ignored here, but no longer count as loading.
                        if (filename.equals(currentFile)) {
                            // Adopts the map now registered under the name and merges the previous
                            // active map into it, unless both are the same object. If none is
                            // registered, setCurrentFile installs an empty map and starts another
                            // load.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            //
                            lastChangeTime = System.currentTimeMillis();
                            //
                            broadcastLoaded(filename);
                            // Cleared only after the broadcast, so a loadFile for the same name
                            // made from a LOADED listener is still refused by the loadingFile
                            // guard.
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // A load of a file that is no longer current is dropped without a
                            // broadcast, but loadingFile is freed so the next load can start.
                            loadingFile = "";
                        }
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                // Only a cancel for the load being tracked is reported; cancels for other names
                // are ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge-and-delete mode a missing file is simply recorded as not found: no
                // error is broadcast and loadingFile is left as it is.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // mark as deleted
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Loader errors in merge-and-delete mode are dropped; only a failed plain load of
                // the tracked file sends ACTION_ERROR.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome for the tracked name is broadcast, frees savingFile and then starts any
     * queued load, so a queued load begins only after the save has ended, however it ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    // Example: a save starts at 900 ms, a status changes at 950 ms, and the save
                    // reports at 1000 ms. lastSaveTime becomes 900, and 950 > 900 keeps hasChanged
                    // true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        // loadFile also clears queuedFile when the names match; clearing it again
                        // here covers the case where loadFile refused because that name was
                        // already loading.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while another cache file was
     * current; only a success is broadcast, while cancel and error just close the pending request.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if ((url != null) && (url.length() > 0)) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // check if file needs to start now
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // The autoplay PendingIntent travels through the updater because the
                        // downloader extras were copied onto its start intent.
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // send throws CanceledException when the PendingIntent was
                                // cancelled; autoplay is then skipped and processing goes on.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored){
                            }
                        }
                    }
                    // check if we have an outstanding request
                    if (isPending(url)) {
                        // clear from the pending map
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // broadcast
                        broadcastDownloaded(url, toPath);
                        // stop foreground service
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, toPath);
                    }
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if ((url != null) && (url.length() > 0)) {
                    // check if we have an outstanding request
                    if (isPending(url)) {
                        // clear from the pending map
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // stop foreground service
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_ERROR.equals(action)) {
                String url = intent.getStringExtra(EXTRA_KEY);
                if ((url != null) && (url.length() > 0)) {
                    // check if we have an outstanding request
                    if (isPending(url)) {
                        // clear from the pending map
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // stop foreground service
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry shared by every instance in the process, keyed by cache file name. It is
     * created lazily and stays null until the first registration with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Null or empty names are ignored, since ConcurrentHashMap rejects null keys; a null map
     * removes the entry instead of being stored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    /**
     * Precondition: filename must not be null, since length() is called on it directly. An empty
     * name returns false without reading preferences, and a name that was never marked also reads
     * as false.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean notfound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                notfound = preferences.getBoolean(PREFERENCE_KEY_NOT_FOUND + filename, false);
            }
        }
        return notfound;
    }
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following isNotFound already sees true.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREFERENCE_KEY_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Saves the active map under currentFile; startSaver drops the request when currentFile is
     * empty or when a save of that name is already running.
     */
    private void saveIfChanged() {
        // are changes pending?
        if (hasChanged()) {
            // save the cache
            startSaver(currentFile, cache);
        }
    }
    /**
     * Strict comparison, because lastSaveTime is a save's start time and a change stamped in the
     * same millisecond counts as saved.
     */
    private boolean hasChanged() {
        // Example: a status change at 1000 ms and a finished save started at 900 ms gives true. A
        // later save started at 1200 ms gives false until the next change. Equal times count as
        // unchanged.
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * The channel id matches the channel onCreate creates on Android 8.0 and higher; the
     * notification is ongoing and alerts only once, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * An ArraySet keeps one entry per url, so repeated DOWNLOADING broadcasts for the same url do
     * not add extra entries.
     */
    private void trackPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }
        pendingUrls.add(url);
    }
    /**
     * Null-safe on both sides: returns false for a null url or when nothing is pending.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }
    /**
     * Each call adds one open request. Reusing the same notification id means there is still only
     * one visible notification, whose content is replaced.
     */
    private void showForeground(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sends an empty EXTRA_FILE and no message, so listeners learn only that an error happened.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastError, carries the affected key in EXTRA_FILE and the readable text in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastDownloading(String url, String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, file);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String url, String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, file);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDeleted(String url, String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * The status travels as its enum name string, and EXTRA_FILE holds the url rather than a file
     * path.
     */
    final void broadcastStatus(String url, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, url);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent by startDownload when the item already has an existing file, in place of starting a
     * download.
     */
    private void broadcastAlreadyCached(String url, String path) {
        // broadcast already cached!
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * A second save of the same name while one runs is dropped rather than queued. A save of
     * another name replaces savingFile, so results of the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                // when we use foreground service
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * Same guard as startSaver: a name already loading is not restarted. The load runs as a plain
     * started service, and its result comes back through AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }
    /**
     * With no map registered for the name, an empty map becomes active and is registered at once,
     * the previous active map is dropped without merging, and a load is started to fill it.
     * Otherwise the registered map is rewired to this service's listeners and, when merge is true,
     * first absorbs the previous active map.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            this.cache.statusListener = statusListener;
            registerCacheMap(filename, this.cache);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && (this.cache != null) && (cache != this.cache)) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // The loader receiver acts on plain loads only when their name equals currentFile, which
        // is set here.
        this.currentFile = filename;
    }
    /**
     * Saves the active map under the given name even when it differs from currentFile, which also
     * registers the active map under that name.
     */
    final void saveFile(String filename) {
        startSaver(filename, this.cache);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Turns the map's delete results into ACTION_DELETED, or into an error whose message formats
     * the file path into the unable_to_delete_file string.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    /**
     * onCreate replaces this map if it is null or AudioCacheMap.EMPTY and attaches statusListener;
     * onDestroy sets it to null, after which the AudioCacheApi methods return empty results.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Every status change stamps lastChangeTime, so hasChanged stays true until a save started
     * after it reports SAVER_SAVED.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String url, CacheItem.CacheStatus status) {
            // set change date/time
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            broadcastStatus(url, status);
            // callback
            if (apiListener != null) {
                apiListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Applies downloader broadcasts to the active map, keeps pendingUrls and activeCount in step
     * with finished downloads, and hands downloads that belong to another cache file to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // current file or not?
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Downloads carry the name of the cache file that was current when they started
            // (startDownload puts currentFile there). If the current file has changed since, only
            // URLs the active map still knows are acted on, and pending ones that were cancelled
            // or failed.
            boolean current = ((audioCacheFileName != null) && audioCacheFileName.equals(currentFile));
            // Each action is checked in its own if; since an intent has one action, only one block
            // runs.
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    // With a different cache file current, the active map is still updated for any
                    // url that its isAvailable accepts.
                    if (current || (cache.isAvailable(url))) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // A DOWNLOADING report also tracks the url as pending, even when this
                        // service did not start it, so its later result can free a slot in
                        // activeCount.
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        trackPending(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    if (current || (cache.isAvailable(url))) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Pinned before the status changes, so the item is already pinned when
                        // statusListener reacts to DOWNLOADED.
                        cache.setPinned(url, true); // ensure item won't be cleared!
                        cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        // check if file needs to start now
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // do we care?
                        boolean stopping = (current || isPending(url));
                        // check if we have an outstanding request
                        if (pendingUrls != null) {
                            // clear out if it is
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // broadcast
                        broadcastDownloaded(url, path);
                        // stop foreground service -- when downloader finishes
                        if (stopping) {
                            // Only results for the current file or for a tracked url take a slot
                            // away, matching the one added by showForeground.
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the active map accepted the url. When a download belongs
                    // to another cache file with a non-empty name, url and path, the updater is
                    // started with all of the downloader's extras plus the file name, key and
                    // path, and its result returns through AudioCacheUpdaterReceiver.
                    if (!current) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((audioCacheFileName != null) && (!audioCacheFileName.isEmpty()) && (url != null) && (!url.isEmpty()) && (path != null) && (!path.isEmpty())) {
                            Intent serviceIntent = new Intent(UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            serviceIntent.putExtra(EXTRA_KEY, url);
                            serviceIntent.putExtra(EXTRA_PATH, path);
                            // when we use foreground service
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; the cache status is left as it is.
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    if (current || (cache.isAvailable(url))) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String name = "";
                        // Example: path "a/b/c.mp3" has its last '/' at index 3, so the name is
                        // "c.mp3". Without a '/', the last backslash is used, and with neither the
                        // whole path is shown.
                        if (path != null) {
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            name = ((i >= 0) ? path.substring(i + 1) : path);
                        }
                        // update notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the foreground notification id, so progress replaces the
                        // notification that startForeground shows.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    // Cancels are accepted for pending urls too, even when the active map does not
                    // know them; the status is written to the active map in every accepted case.
                    if (current || (cache.isAvailable(url)) || isPending(url)) {
                        // update status
                        cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        // do we care?
                        if (current || isPending(url)) {
                            // check if we have an outstanding request
                            if (pendingUrls != null) {
                                // clear out
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // stop foreground service -- after save
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if (DOWNLOADER_ERROR.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    if (current || (cache.isAvailable(url)) || isPending(url)) {
                        // update status
                        cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                        // A non-empty downloader message is sent as EXTRA_FILE of ACTION_ERROR;
                        // without one, broadcastError sends an empty EXTRA_FILE.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((error != null) && (error.length() > 0)) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_ERROR);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra(EXTRA_FILE, error);
                            broadcaster.sendBroadcast(statusIntent);
                        } else {
                            broadcastError();
                        }
                        // do we care?
                        if (current || isPending(url)) {
                            // check if we have an outstanding request
                            if (pendingUrls != null) {
                                // clear out
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // stop foreground service -- after save
                            if (--activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each AudioCacheApi accessor below delegates to the active map and, once onDestroy has
     * cleared it, does nothing or returns a neutral value: CacheItem.empty(), false, or an empty
     * string.
     */
    @Override
    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setProgressStatus(String url, int percent, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(url, percent, status);
        }
    }

    @Override
    public final void setProgress(String url, int percent) {
        if (cache != null) {
            cache.setProgress(url, percent);
        }
    }

    @Override
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isAvailable(String url) {
        if (cache != null) {
            return cache.isAvailable(url);
        }
        return false;
    }

    @Override
    public final boolean hasFile(String url) {
        if (cache != null) {
            return cache.hasFile(url);
        }
        return false;
    }

    @Override
    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    @Override
    public final String getFileName(String url) {
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    /**
     * Returns true in three cases: the url is already pending (nothing new happens), the url
     * already has an existing file (status READY plus ALREADY_IN_CACHE), or a download was queued
     * while online. It returns false for a null or empty url, a null cache, or no network.
     */
    @Override
    public final boolean startDownload(String url, boolean clearExisting, boolean autoplay, PendingIntent autoplayIntent) {
        // already downloading -- don't restart
        if (isPending(url)) {
            return true;
        }
        // start foreground service
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // queue up download job
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            // clearExisting skips the cache check, so a new path is generated and the download
            // starts even when a file exists.
            if (!clearExisting) {
                // check if we have a file in the cache
                if (cache.hasFile(url)) {
                    // file cached?
                    String path = cache.getFilePath(url);
                    // check if file exists in the cache!!
                    File file = new File(path);
                    if ((file != null) && file.exists()) {
                        // update status
                        cache.setStatus(url, CacheItem.CacheStatus.READY);
                        // broadcast result
                        broadcastAlreadyCached(url, path);
                        // return success
                        return true;
                    }
                }
            }
            // are we online?
            if (NetworkChecker.isOnline()) {
                // update status
                cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                // ensure output directory exists
                File dir = new File(cache.getDirectory());
                if (dir != null) {
                    dir.mkdirs();
                }
                // set path in cache
                String file = cache.generateFilePath(url);
                cache.setFilePath(url, file);
                // start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamped so that FileDownloaderReceiver can tell whether the result belongs to
                // the map that was active when the download started.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                // text/html is passed to the downloader as a MIME type it must not accept for this
                // audio download.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                // The foreground notification is shown only for a download that starts, so each
                // one adds to activeCount and its result takes it away.
                showForeground(notification);
                startService(intent);
                // track pending download request
                trackPending(url);
                // return success
                return true;
            }
        }
        // failure
        return false;
    }

    /**
     * Needs a non-null cache, a non-empty url, NetworkChecker.isOnline() and cache.hasFile(url),
     * and otherwise returns false. Once hasFile is true it returns true even if the path is empty
     * and nothing was deleted.
     */
    @Override
    public final boolean deleteCached(final String url) {
        // check the cache
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            // are we online?
            if (NetworkChecker.isOnline()) {
                // check if file is even cached
                if (cache.hasFile(url)) {
                    // file cached?
                    final String path = cache.getFilePath(url);
                    if ((path != null) && (path.length() > 0)) {
                        // check if file exists
                        File file = new File(path);
                        if ((file != null) && file.exists()) {
                            // remove from filesystem
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    if (result) {
                                        cache.setPinned(url, false);
                                        cache.setStatus(url, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // file does not exist
                            cache.setPinned(url, false);
                            cache.setStatus(url, CacheItem.CacheStatus.READY);
                        }
                    }
                    // return success
                    return true;
                }
            }
        }
        // failure
        return false;
    }

    /**
     * Shorthand for startDownload with no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    @Override
    public final void setPinned(String url, boolean pinned) {
        if (cache != null) {
            cache.setPinned(url, pinned);
        }
    }

    @Override
    public final String getCacheDirPath() {
        // get the root/base cache dir
        if (cache != null) {
            // This is the directory startDownload creates before generating a file path.
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Everything here must be ready before any command or binder call runs: NetworkChecker gets
     * its context for the isOnline checks, the broadcaster and notification manager are fetched,
     * and each receiver is registered at most once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(getApplicationContext());
        // get local broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
        // notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // notification channel for Android 8.0 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and higher a notification needs a channel; low importance, hidden on
            // the lock screen, with no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // create the cache
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The field initializer passes only deleteListener, so the status listener is attached
        // here.
        cache.statusListener = statusListener;
        // start up the file download monitor
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        // start up the save monitor
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // clear pending (after Intent) -- sanity check
                savingFile = "";
            }
        }
        // start up the load monitor
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // clear pending (after Intent) -- sanity check
                loadingFile = "";
            }
        }
        // start up the update file monitor
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so helper results arriving later are not handled. The save
     * runs before the map is cleared, because startSaver ignores a null map, and the static
     * registry keeps the map for the saver after this instance is gone.
     */
    @Override
    public void onDestroy() {
        // clean up broadcast receiver
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // clean up broadcast receiver
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // clean up broadcast receiver
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // clean up broadcast receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save as needed
        saveIfChanged();
        // clear cache
        if (cache != null) {
            // Listeners are detached, so a map still held in the registry no longer calls into
            // this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        // continue shutdown
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder holding this service is returned on every bind, which gives clients
        // the AudioCacheApi methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to ensure onRebind is called
        return true;
    }

    /**
     * Precondition: intent and its action must be non-null, since the action is compared with
     * equals directly. START and SET only make sure the service is running (through onCreate on
     * first start). START_NOT_STICKY means the system does not restart the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // incoming intent?
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE)) {
            // save cached file data
            // check if filename was passed in
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // use current filename?
            if ((filename == null) || (filename.length() == 0)) {
                // An empty or missing name falls back to currentFile; if that is empty too,
                // startSaver ignores the request.
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            // save only changes?
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: with onlyIfChanged true, lastChangeTime 500 and lastSaveTime 500, nothing
            // is saved; without the flag it saves regardless.
            if (!onlyIfChanged || hasChanged()) {
                // do the save
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD)) {
            // load cached file data
            // check if filename was passed in
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // use current filename?
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            // check if filename is set
            loadFile(filename);
        } else if (action.equals(ACTION_SET)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // EXTRA_OVERWRITE becomes clearExisting, which skips the already-cached check in
            // startDownload.
            boolean clearExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, false); // clear existing download
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false); // play once downloaded
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // start async download using downloader
            startDownload(url, clearExisting, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // delete named file
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is not reported; callers learn the outcome only from the DELETED
            // or ERROR broadcasts.
            deleteCached(url);
        }
        // return as needed
        return START_NOT_STICKY;
    }
}
