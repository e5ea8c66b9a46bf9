/*
 * Runs the soundboard screen: it builds or loads a playlist of tracks from resource arrays, shows
 * it in a RecyclerView through PlaylistAdapter, and drives playback by starting a bound
 * AudioService with play, pause, stop, previous and next intents. onStart binds the playback and
 * cache services and registers three local broadcast receivers, and onStop releases each of them,
 * so the two methods must stay paired. Loading, expanding and saving the playlist run in
 * Audio20767_PlaylistManager, which answers by local broadcast; the receiver swaps the shared
 * playlist field and hands it to the service. Long-pressing a track offers setting it as ringtone,
 * notification or alarm sound after the write-settings and storage permissions, cache actions, and
 * a track-info lookup shown first in progress dialog 3 and then in detail dialog 2. Repeat and
 * shuffle modes are kept in shared preferences and win over the playlist's own values.
 */
package com.mivorio.dev230101.app214369;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter gets this activity as both its click and context-menu listener in refreshList,
 * so row taps arrive in onItemClick and long presses in onCreateItemContextMenu, while the
 * transport buttons arrive in onClick by view id.
 */
public class Audio20767 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean sDebugEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable is the only method here that uses
     * it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Position of this class in the activity_000_classes array, worked out once in onCreate; it
     * stays -1 when the class is not listed and is passed to ActivityNames.getTitle for the
     * fallback share text.
     */
    int activityIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private String statusText;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track position of a sound
     * request that is waiting on a permission; both go back to -1 when the request is applied,
     * declined or cancelled, and onActivityResult continues only when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType repeatPlayerType = PlayerType.STREAM;
    /**
     * One Toast is reused by setRepeatMode and setShuffleMode, so quick taps on the indicators
     * replace the message text instead of queueing a new toast for each tap.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastSeekRequest = -536870913;
    /**
     * Filled from the binder in playbackConnection and set to null in onDestroy; nearly every
     * playback path checks it for null first, because the binding may not have completed yet.
     */
    private AudioService audioService;
    /**
     * Set when the connection arrives and cleared on disconnect or unbind.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet. onStart binds only when
     * this and serviceBound are both false, so the service is not bound twice, and onStop unbinds
     * when either one is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With the values set here, share (group 4) is not
     * offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Flipped by each run of blinkRunner, which shows or hides currentTimeView to match.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread; it posts dialog work from task callbacks back
     * onto that thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Screen rotation recorded in onCreate. onPause stops playback only while the rotation still
     * matches, so a pause caused by turning the device keeps the sound going.
     */
    private int displayRotation = -1;
    private int toolbarSwatchColor;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, either in onServiceConnected or in refreshList, whichever sees both a playlist and a
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service bound in onStart and playTrack. On connect it reconciles
     * the screen's playlist with whatever the service is already holding before any track is
     * started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder wraps a reference to the service; get() can yield null, which the check
            // below handles.
            audioService = ((AudioService) ((ServiceBinder) iBinder).serviceReference.get());
            serviceBound = true;
            // Runs before the playlist checks, so the seek bar and time text show the service's
            // position even when no playlist has been built yet.
            updateSeekBar();
            if (Audio20767.this.playlist == null || audioService == null) {
                return;
            }
            // A service with no playlist, or an empty one, simply takes this screen's playlist,
            // with caching switched off because isCacheEnabled returns false.
            Playlist playlist = audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                audioService.setPlaylist(Audio20767.this.playlist);
                audioService.playerType = 1;
                audioService.setCacheEnabled(isCacheEnabled());
            } else {
                // When the service already plays this same playlist, the screen adopts the
                // service's instance, so the highlighted row and current index follow real
                // playback rather than a stale copy.
                if (Audio20767.this.playlist.isSamePlaylist(playlist)) {
                    Audio20767.this.playlist = playlist;
                    audioService.playerType = 1;
                    audioService.setCacheEnabled(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
            }
            isCacheEnabled();
            // A track requested through the launching intent takes priority over refreshPending.
            // Both flags are cleared so the track is not started a second time when refreshList
            // runs. As in refreshList, a track that is playing is not interrupted.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !Audio20767.this.playlist.isSamePlaylist(playlist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
                return;
            }
            // refreshPending asks for track 0 to start once the service is ready; it is cleared
            // here so refreshList does not start the track again.
            if (!refreshPending) {
                return;
            }
            playTrack(0);
            refreshPending = false;
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Looked up lazily by updateSeekBar and dropped in onStop, so the next start finds the view
     * again.
     */
    private SeekBar seekBar;
    private boolean cacheServiceBound;
    private TextView currentTimeView;
    /**
     * Each run flips currentTimeView between visible and invisible, so runs at a steady rate make
     * the time text blink.
     */
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private TextView titleView;
    /**
     * Polls the service for the playback position and shows it on the seek bar and in the time
     * text. While the service is playing it posts itself again after 1000 ms, so the display ticks
     * once a second; after pause or stop it stops rescheduling until updateSeekBar runs it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // With no seek bar yet, updateSeekBar looks it up and, if found, runs this
                // runnable again.
                updateSeekBar();
            }
        }
    };
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private Audio20767.PlaylistCacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the audio cache service. On connect it points the service at the shared file
     * audio_cache.dat and merges any screen-specific cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = ((AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get());
            cacheServiceBound = true;
            AudioCacheService service = audioCacheService;
            // If the service holds another non-empty file, that file is registered and saved
            // before switching, so its entries are not lost; a service with no file name switches
            // with true, a service with no cache loaded switches with false.
            if ("audio_cache.dat".length() > 0) {
                if (service.cache != null) {
                    if (!"audio_cache.dat".equals(service.currentFile)) {
                        if (service.currentFile == null || service.currentFile.length() <= 0) {
                            service.setCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCacheMap(service.currentFile, service.cache);
                            service.saveFile(service.currentFile);
                            service.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.setCurrentFile("audio_cache.dat", false);
                }
            }
            // A leftover Audio20767_cache.dat that exists and is not the current file is handed to
            // AudioCacheLoader with MERGE_AND_DELETE set, so its entries move into the shared
            // file.
            AudioCacheService cacheService = audioCacheService;
            String screenCacheFile = "Audio20767_cache.dat";
            if (screenCacheFile.length() > 0) {
                if (!AudioCacheService.isNotFound(cacheService, screenCacheFile)) {
                    if (!screenCacheFile.equals(cacheService.currentFile)) {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.mivorio.dev230101.app214369.extra.FILENAME", screenCacheFile);
                        intent.putExtra("com.mivorio.dev230101.app214369.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
            }
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // metadataLoader belongs to the cache service, so it is dropped together with the
            // connection.
            metadataLoader = null;
            isCacheEnabled();
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Audio20767.PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; it reacts to the service's local
     * broadcasts on state, position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int seekPosition;
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, so this list and seek bar
            // never show playback they do not own.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev230101.app214369.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev230101.app214369.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app214369.extra.PLAYER_TYPE", 0);
                // Any state change redraws all rows so the play and pause marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev230101.app214369.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast carries the position in SEEK_POSITION; without a seek bar,
                // updateSeekBar fetches the position from the service instead.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev230101.app214369.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    updateSeekBar();
                }
            } else if ("com.mivorio.dev230101.app214369.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if (!"com.mivorio.dev230101.app214369.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev230101.app214369.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev230101.app214369.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results for the load, expand and save requests sent by
     * loadPlaylistWithMaxAge, loadExpandedPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because it compares the
                // service's playlist with the old one: the new playlist goes to the service only
                // if the service had none or was playing this same playlist.
                boolean shouldAttachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so the loaded playlist takes the user's
                // stored repeat and shuffle settings rather than whatever the file held.
                Playlist.RepeatMode repeatMode = Audio20767.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio20767.this.getShuffleMode();
                Playlist currentPlaylist = Audio20767_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back through the manager, which also
                    // refreshes its file with the current modes.
                    Audio20767.this.savePlaylist();
                    if (shouldAttachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistInfo();
                    updateSeekBar();
                    isCacheEnabled();
                }
                return;
            } else if ("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be used, the playlist is rebuilt from the resource
                // arrays by expansion.
                loadExpandedPlaylist();
                return;
            } else if ("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist but without saving here, because
                // loadExpandedPlaylist asks the manager to save after expanding; the refresh
                // progress is then hidden.
                boolean shouldAttachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio20767.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio20767.this.getShuffleMode();
                Playlist currentPlaylist = Audio20767_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (shouldAttachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isCacheEnabled();
                }
                // Runs even when the manager has no playlist, so the progress action never stays
                // expanded after an expansion ends.
                Audio20767.this.hideRefreshAction();
                return;
            } else if ("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                // Only ERROR_EXPANDING has an effect, hiding the refresh progress; valueOf throws
                // for a status name that PlaylistStatus lacks.
                if ("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev230101.app214369.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev230101.app214369.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles cache entries for every track with the files on storage and
     * with the service's playback state. The activity field must be set before execute, since all
     * state is read through it, and onPostExecute redraws the list when anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio20767 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... objArr) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Storage counts as usable when mounted, even read-only, because this pass only
                // checks that files exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    // Playback states are written only when the service plays this same playlist;
                    // otherwise currentItem is an empty item.
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (active) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop checks isCancelled before each track, so cancel(true) from onStop
                    // ends it at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            // Tracks are matched by normalized URI ignoring case, so two spellings
                            // of the same URI still mark the playing track.
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unmounted, is unpinned; an unpinned DOWNLOADED entry is pinned
                                // when its file exists and reset to NONE when it does not.
                                if (item.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // With a network connection, QUEUED remote tracks that are not
                                // live streams start downloading. A PLAYING or STREAMING mark on
                                // any track other than the one actually playing is set to STOPPED.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when the service is neither, the
                            // entry is left as it is.
                            if (active && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the pin and file checks run; no
                    // playback status is touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, a connected service starts track 0 if it is stopped, or paused on another
     * playlist.
     */
    private boolean refreshPending;
    /**
     * Set in onCreateOptionsMenu only while needRefreshAction is true; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction request made before the menu item existed; onCreateOptionsMenu
     * replays it once the item is inflated. Saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    private AudioCacheApi metadataLoader;
    /**
     * The playlist shown on screen. It is replaced by playlist-manager broadcasts and by
     * onServiceConnected, and passed to the service before each play.
     */
    private Playlist playlist;
    /**
     * Set when the activity is kept across a configuration change; while true, onDestroy and
     * onUserLeaveHint leave playback running. onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Content of the track-info dialog 2, filled by showTrackInfo and kept across recreation
     * through onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while progress dialog 3 is pending, and saved so
     * a recreated screen knows a lookup was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info lookup; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI for which isNewHtml returns false, so no stream page lookup is started for it.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is showing; its buttons clear it so a recreated screen does not show it
     * again.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist is built and stored by the playlist manager; when true the refresh
     * action is offered and the playlist is saved on stop.
     */
    private boolean playlistExpandable;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh started before the menu existed expands its progress view now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the menu to add its own items.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows refresh progress by expanding the item's action view; if the menu is not built yet the
     * request is remembered in startProgressWhenReady.
     */
    private void showRefreshAction() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the progress view and clears the deferred request, so a rebuilt menu does not show
     * progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field controls its heading, divider line and text together:
                    // all visible with a non-empty value, all gone otherwise. The same pattern
                    // repeats for album, year and shoutcast data.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    // The description section follows the same rule, and when text is shown the
                    // saved scroll offset is restored.
                    if (!(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0 || descriptionHeading == null)) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (!(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0 || descriptionLine == null)) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the new text has been laid out; run
                        // at once, the view would have no content height to scroll.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // With no item to look up, the progress dialog is removed in a post, after this
            // preparation has returned.
            if (gettingTrackInfoItem != null) {
                final AudioItem audioItem = gettingTrackInfoItem;
                // Live streams fetch server data with StreamInfoTask unless the URI equals
                // lastBadHtml; in that case the dialog opens straight away with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        TrackInfoReceiver trackInfoReceiver = new TrackInfoReceiver() {
                            @Override
                            public final void receive(TrackMetadata trackMetadata) {
                                showTrackInfo(audioItem, trackMetadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoReceiver);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                } else {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoReceiver trackInfoReceiver = new TrackInfoReceiver() {
                        @Override
                        public final void receive(TrackMetadata trackMetadata) {
                            showTrackInfo(audioItem, trackMetadata);
                        }
                    };
                    // Asset tracks are opened inside the playlist folder when one is set, so
                    // folder fx and URI bell.ogg open fx/bell.ogg.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoReceiver);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItem.uri;
                            if (!(playlist == null || playlist.folder == null || "".equals(playlist.folder))) {
                                path = playlist.folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other track is read from its URI by FileInfoTask.
                    FileInfoTask fileInfoTask = new FileInfoTask(trackInfoReceiver);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{audioItem.uri});
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called by the lookup callbacks. The task fields are cleared at once, then on the main thread
     * the progress dialog is removed, the dialog fields are filled from the item and metadata, and
     * dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by reference, so only the instance from TrackMetadata.empty()
                    // counts as no data; the item's own title is then used with no server section.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is added after two line separators, so item Radio
                        // One with song Blue becomes Radio One, a blank line, then Blue.
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status line online for a non-zero status and offline for zero, then
                        // current and total listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.totalListeners) + newline + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    // Artist, album and year are always emptied here, so dialog 2 hides those
                    // rows; the description comes from the playlist item and the scroll position
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or the one in lastBadHtml, true for any other.
     */
    private boolean isNewHtml(String uri) {
        if (uri == null || uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty name and a file that exists at the
     * service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current index on the track
     * the service is playing. If the service's playlist differs and is not the same logical
     * playlist, the method returns before touching the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same;
                // The playlists count as the same when they are one instance or when all ten
                // compared fields are equal; with no current playlist they never count as the
                // same.
                if (current != servicePlaylist) {
                    if (current != null) {
                        same = EqualityUtils.equal(servicePlaylist.name, current.name) && EqualityUtils.equal(servicePlaylist.id, current.id)
                                && EqualityUtils.equal(servicePlaylist.title, current.title) && EqualityUtils.equal(servicePlaylist.folder, current.folder)
                                && EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) && EqualityUtils.equal(servicePlaylist.creationMode, current.creationMode)
                                && EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode) && EqualityUtils.equal(servicePlaylist.sortOrder, current.sortOrder)
                                && EqualityUtils.equal(servicePlaylist.items, current.items) && EqualityUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }
                // This early return also skips setPlaylist below, so the service keeps its own
                // playlist.
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the playing item is searched for in the new playlist, first by
                    // equals and then by URI ignoring case.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look for the playing item itself first, then for an item with the same uri
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found (-1) fails isValidIndex, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state in both of the cases
                // above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no playlist at all also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The view is looked up once and cached; nothing is shown when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the seek bar's range to the track duration and restarts the progress loop. Returns
     * false when the seek bar or service is missing.
     */
    private boolean updateSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar == null || audioService == null) {
            return false;
        }
        seekBar.setMax(audioService.getDuration());
        // Removing the pending runnable first keeps a single one-second loop alive instead of two.
        seekBar.removeCallbacks(progressRunnable);
        progressRunnable.run();
        return true;
    }

    /**
     * Copies the service's now-playing text into the title line, then refreshes the seek bar;
     * returns false without a service.
     */
    private boolean updateNowPlayingText() {
        if (audioService == null) {
            return false;
        }
        setStatusText(audioService.getNowPlayingText());
        return updateSeekBar();
    }

    /**
     * Returns false, so every setCacheEnabled(isCacheEnabled()) call passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean updatePlaylistInfo() {
        return false;
    }

    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        // Cancelling the lookup keeps its callback from posting dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves of the same file do not
        // overlap.
        if (playlistExpandable && !Audio20767_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending or disconnected binding is released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onStart binds the cache service every time, so it is unbound every time.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a new menu does not replay stale progress.
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The first fully visible row is stored so refreshList can scroll back to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus readStatus = Audio20767_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        repeatPlayerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 1, the value this screen passes
        // in every play request.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev230101.app214369.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app214369.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever not yet connected; onStop unbinds it every time.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Every filter includes CATEGORY_DEFAULT, so the senders' broadcasts must carry that
        // category to match.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214369.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214369.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214369.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214369.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev230101.app214369.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214369.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev230101.app214369.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while dialog 2 is showing and its scroll view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreated screen does
                        // not show the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears its item; with no
                // running task the dialog stays until showTrackInfo removes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20767_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent list reuses the same array onCreate searches for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared helper checking this activity against the key material.
        return helper.matches(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20767_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds where this class sits in activity_000_classes. Entries are stored without the
        // package, so "Audio20767" matches "com.mivorio.dev230101.app214369.Audio20767". The value
        // is -1 when the class is not listed.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = classes.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    i = -1;
                    break;
                } else if (name.equals(prefix + classes[i])) {
                    break;
                } else {
                    i++;
                }
            }
            activityIndex = i;
        }
        // trackInfoPending: a track-info dialog was open or still fetching when the state was
        // saved. In that case the saved playlist is loaded with a max age of 0 instead of 24
        // hours.
        boolean trackInfoPending = false;
        // All values come from the keys written in onSaveInstanceState; a missing bundle leaves
        // the defaults.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack defaults to -1, so a plain launch plays nothing by itself.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // While the manager is already loading, no second request is sent; the playlist then
        // arrives by broadcast.
        if (!Audio20767_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable playlist is built directly from the four track arrays with the
                // same id that loadExpandedPlaylist uses, and the list is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio20767/playlist_0";
                builder.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio20767_track_files), resources.getStringArray(R.array.Audio20767_track_titles), resources.getStringArray(R.array.Audio20767_track_descriptions), resources.getStringArray(R.array.Audio20767_track_types));
                builder.creationMode = Playlist.CreationMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A fresh launch decides expandability here; a recreated screen keeps the flags
            // restored above, and progress is shown again if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio20767_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout));
        // The rotation recorded here is what onPause compares against.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items without a playlist are left to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            // This screen always answers the go-to-current-track item with the no_current_track
            // message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding, so refreshList can return to it when
            // the new playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, plus the URI for URL tracks; without a current service track it
                // describes the playlist's current item.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // An empty text falls back to listening to this screen's title.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop:
                // Stop goes to the service as an intent even when it is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including repeat items while there is no playlist, go to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The load is accepted only if the
     * file is younger than maxAgeMillis. For example, 86400000 ms is 24 hours.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.action.LOAD", null, this, Audio20767_PlaylistManager.class);
        // The same file name is used by the load, expand and save requests and by
        // createLoadIntent, so all of them share one stored playlist.
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.FILENAME", "Audio20767_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist holding only the id, modes and owner, then sends the four
     * resource array ids; the manager expands the tracks, saves the file and broadcasts
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio20767_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio20767/playlist_0";
        builder.creationMode = Playlist.CreationMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shared slot must be set before the service starts, because the manager expands
        // whatever playlist it holds.
        Audio20767_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20767_track_files);
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20767_track_titles);
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20767_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20767_track_types);
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.FILENAME", "Audio20767_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress shown here is hidden by the EXPANDED or ERROR broadcast.
        showRefreshAction();
    }

    /**
     * The playlist is put in the manager's shared slot before the SAVE request, because the
     * manager saves that slot and not anything from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.action.SAVE", null, this, Audio20767_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214369.PlaylistManager.extra.FILENAME", "Audio20767_playlist.json");
        Audio20767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist by creating the adapter or swapping its playlist, restores the
     * scroll position, then handles a pending autoplay or refresh once a service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restored on every refresh, so an expansion keeps the user's place in the list.
        restoreScrollPosition();
        if (!(playlist == null || audioService == null)) {
            boolean samePlaylist;
            // The autoplay track starts only when the service is stopped, or paused on another
            // playlist, but it is cleared either way. With autoPlayTrack 3 and the service paused
            // on this playlist, nothing starts and the request is dropped.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!refreshPending) {
                return;
            } else {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Moves the playlist to index i and, when the adapter has that item and a service is bound,
     * hands the playlist to the service and sends a play intent carrying the index.
     */
    private void playTrack(int i) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The adapter lookup is the only bounds check here; an index without an item plays
        // nothing, though the playlist index has already moved.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(i);
        } else {
            item = null;
        }
        if (!(item == null || audioService == null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev230101.app214369.extra.TRACK_INDEX", i);
            startService(intent);
            // The title view is looked up again the next time the status text is set.
            titleView = null;
            // The play intent doubles as the bind intent when the connection is missing, so the
            // connection is restored.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including unknown codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingPosition == -1)) {
                    requestStorageThenSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled && hasPhoneCapability()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 skips this block and runs the track-info lookup at the end of the method.
        if (groupId != 6) {
            Intent intent;
            AudioItem audioItem;
            switch (groupId) {
                case 1:
                    // The write-settings permission is checked first, then requestStorageThenSet
                    // handles storage and applies the sound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, itemId);
                            break;
                        }
                        requestSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, itemId);
                            break;
                        }
                        requestSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, itemId);
                            break;
                        }
                        requestSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                case 4:
                    // The share text describes the chosen track, falling back to this screen's
                    // title when it is empty.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Group 11 queues a download of a remote, non-live track and attaches a
                        // play intent for that track to be started when the download completes.
                        case 11: {
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    // A fresh request code keeps this PendingIntent from matching
                                    // an earlier one, since PendingIntents with equal intents and
                                    // the same code are treated as one and extras alone do not
                                    // tell them apart.
                                    int requestCode = UniqueIds.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    intent = new Intent("com.mivorio.dev230101.app214369.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.mivorio.dev230101.app214369.extra.TRACK_INDEX", itemId);
                                    intent.putExtra("com.mivorio.dev230101.app214369.extra.PLAYER_TYPE", 1);
                                    if (currentPlaylist != null) {
                                        intent.putExtra("com.mivorio.dev230101.app214369.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    intent.putExtra("com.mivorio.dev230101.app214369.extra.PLAYLIST_MANAGER_PREFIX", Audio20767_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev230101.app214369.extra.TITLE", title);
                                    }
                                    Intent createLoadIntent = Audio20767_PlaylistManager.createLoadIntent(this, "Audio20767_playlist.json");
                                    // The playlist load intent lets the service reload this
                                    // screen's saved playlist when it acts on the autoplay intent.
                                    intent.putExtra("com.mivorio.dev230101.app214369.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), createLoadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent to the cache service.
                                    if (autoplayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev230101.app214369.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev230101.app214369.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev230101.app214369.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev230101.app214369.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        }
                        // Group 12 downloads a remote, non-live track without autoplay, through
                        // the bound service or by intent.
                        case 12: {
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev230101.app214369.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev230101.app214369.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev230101.app214369.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        // Group 13 cancels only QUEUED or DOWNLOADING entries; the cancel intent
                        // to FileDownloader carries the URI, the current time and the cache file
                        // name.
                        case 13: {
                            if (playlist != null && audioCacheService != null) {
                                audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    AudioCacheService service = audioCacheService;
                                    String uri = audioItem.uri;
                                    if (service.cache != null && uri != null && uri.length() > 0) {
                                        CacheItem.CacheStatus status = service.cache.getStatus(uri);
                                        // Any other status leaves the entry alone.
                                        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                            intent = new Intent("com.mivorio.dev230101.app214369.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                            intent.putExtra("com.mivorio.dev230101.app214369.extra.FROM_URI", uri);
                                            intent.putExtra("com.mivorio.dev230101.app214369.extra.TIMESTAMP", System.currentTimeMillis());
                                            intent.putExtra("com.mivorio.dev230101.app214369.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                            service.startService(intent);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Groups 14 and 15 both play the chosen track.
                        case 14:
                        case 15:
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        // Pause (16) and stop (17) act only when the chosen row is the current
                        // track of the playlist the service holds.
                        case 16:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 1;
                                audioService.setCacheEnabled(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 1;
                                audioService.setCacheEnabled(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                            break;
                        // Group 18 rewinds the track's stored progress to 0; for the service's
                        // current track it also resets the service. The list is redrawn only when
                        // something changed.
                        case 18: {
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 1;
                                    audioService.setCacheEnabled(false);
                                    audioService.reset();
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }
                        // Group 19 deletes the cached copy through the bound service or by a
                        // DELETE intent.
                        case 19: {
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev230101.app214369.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev230101.app214369.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    } else {
                                        audioCacheService.deleteCached(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
            return true;
        }
        // Group 6: recording the item and showing dialog 3 starts the lookup in onPrepareDialog.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                gettingTrackInfoItem = audioItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoredState) {
        super.onRestoreInstanceState(restoredState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int itemPos) {
        if (itemPos < 0) {
            return;
        }
        playTrack(itemPos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when a service is bound and holds this same playlist.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the row saved under listIndex in this activity's own preferences, defaulting to the
     * top row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row fully visible, is stored as 0.
     */
    private void saveScrollPosition() {
        int i = 0;
        if (layoutManager != null) {
            i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", i);
                    // commit writes synchronously, so the value is stored before onPause returns.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the playlist's current index, or 0 without a playlist, so it resumes at
            // the highlighted row.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev230101.app214369.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev230101.app214369.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, previous only moves this playlist's
                // index and redraws, without starting playback; next below works the same way.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when the
     * preference reader returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // This returns null only without a preferences object; a missing key gives OFF, and a
        // stored name that is not a RepeatMode makes valueOf throw.
        Playlist.RepeatMode repeatMode = readRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE and
     * shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The preferences file is named for the soundboard activity and is shared with shuffle
        // mode.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app214369.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The stored preference wins, as in getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, then persists it, as setRepeatMode does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app214369.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            preferences.edit().putString("SHUFFLE_MODE", mode.name()).commit();
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app214369.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            return Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app214369.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Returns soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasPhoneCapability() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The text is kept in statusText so it survives recreation through onSaveInstanceState.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks the user to allow settings changes; OK opens the system
     * write-settings screen for this package with request code 50, and the flow continues in
     * onActivityResult. Cancel or any other answer clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS exists from API 23; canWriteSettings
                        // returns true below that, so this dialog is only reached on API 23 and
                        // later.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev230101.app214369"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Applies the sound at once when storage access is already granted. Otherwise it shows a
     * rationale or asks directly. requestCode, the context-menu group, is also the permission
     * request code.
     */
    private void requestStorageThenSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // With storage already granted the sound is applied at once and the pending request is
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio20767.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
        } else {
            // Without a rationale the permission is requested directly, using the context-menu
            // group as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * One click listener serves both buttons, so it must tell them apart by the which argument;
     * cancelling the dialog calls the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * ringtoneType is a RingtoneManager type. Storage must be mounted
     * writable. Live streams are refused, and a ringtone is refused on devices without telephony.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An invalid position yields no item and ends in the could-not-get-selected-item
                // toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneCapability() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev230101.app214369.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev230101.app214369.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev230101.app214369.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage refuses sound setting, unlike the cache
     * sync, which accepts it.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String soundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds the share text: title, then artist, album and year in brackets, joined by commas and
     * skipping empty ones, then the URI for URL tracks, all wrapped in the listening_to string.
     * Title Rain, artist Duo and album Clouds give Rain (Duo, Clouds).
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            boolean hasArtist;
            text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            if (artist == null || artist.length() <= 0) {
                hasArtist = false;
            } else {
                hasArtist = true;
            }
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The brackets appear only when at least one of artist, album or year is non-empty.
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            // URL tracks get their URI appended after a space.
            if (audioItem.isUrl()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            }
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            text = audioItem.uri;
        }
        // The result is always wrapped in listening_to, even when the text is empty.
        return getString(R.string.listening_to, text);
    }
}
