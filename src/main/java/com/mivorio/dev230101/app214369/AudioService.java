/*
 * Drives one MediaPlayer through a playlist. Start commands are matched against the action names
 * built from getActionPrefix. play() releases any old player, points a fresh one at the track and
 * prepares it asynchronously, and then onPrepared, onCompletion and onError carry playback on to
 * the next track or to a stop. State changes go through setState, which copies them into the
 * playlist when one is held and broadcasts them; the position is broadcast once a second while
 * playing. When asked for a playlist it does not hold, the service waits in the static list, fires
 * the request's load intent, and plays once onPlaylistLoaded brings a playlist with that id.
 */
package com.mivorio.dev230101.app214369;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets under the playlist's folder, files and
 * URLs. Clients bind it for its state, start it with the actions that the get*Action methods name,
 * and hear from it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app214369.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app214369.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app214369.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev230101.app214369.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214369.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.mivorio.dev230101.app214369.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app214369.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app214369.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214369.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app214369.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214369.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app214369.extra.PLAYLIST_LOAD_INTENT";
    private static final long POSITION_INTERVAL = 1000L;

    /**
     * Services that asked for a playlist they do not hold and play it once it is loaded.
     */
    private static final List<AudioService> waiting = new CopyOnWriteArrayList<AudioService>();

    /**
     * Taken from each start command's extra, keeping the previous value when the extra is absent,
     * and echoed in every state broadcast.
     */
    int playerType;
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Index of the track loaded into the player and -1 after stop; onPlay compares it with the
     * requested index to choose between resuming and restarting.
     */
    private int currentIndex = -1;
    private PlaybackState playbackState = PlaybackState.STOPPED;
    private boolean cacheEnabled;
    /**
     * Id and index of a playlist that was requested but is not yet held; the id is cleared on the
     * handler thread when the playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Created in onCreate on the main thread, so work posted from the playlist manager's thread
     * runs playback code there.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Reports the position every second while a track plays.
     */
    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while the state is PLAYING, so pausing or stopping ends the
            // loop; release() also removes it.
            if (isPlaying()) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Called on the playlist manager's thread; a service waiting for this playlist plays it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The copy-on-write list iterates a snapshot, so removing a matched service inside the
        // loop is allowed.
        for (final AudioService service : waiting) {
            // An empty playlist is ignored, and the service keeps waiting.
            if ((loaded.size() > 0) && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                // The service is removed before the post, so a second load of the same id cannot
                // match it again.
                waiting.remove(service);
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // A pending index that the playlist rejects falls back to the first track.
                        service.play(loaded.isValidIndex(service.pendingTrackIndex) ? service.pendingTrackIndex : 0);
                    }
                });
            }
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist is handled like a fresh load, so a waiting service can start on it
        // too.
        onPlaylistLoaded(expanded);
    }

    /**
     * Not final: every action name below is built from this prefix, so a subclass that overrides
     * it gets its own set of actions.
     */
    String getActionPrefix() {
        return "com.mivorio.dev230101.app214369.audio.action.";
    }

    final String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    final String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    final String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    final String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    final String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        waiting.remove(this);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored; START_NOT_STICKY on every path means the system does
        // not restart the service with a null intent after killing it.
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // playerType is updated before the action runs, so the state broadcasts the action
        // triggers carry the new value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (action.equals(getPlayAction())) {
            onPlay(intent);
        } else if (action.equals(getPauseAction())) {
            // Pause acts only while PLAYING; the position loop ends on its next run because the
            // state is no longer PLAYING.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.PAUSED);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // MANUAL lets the playlist pick the next index as for a user's skip; a false result
            // leaves playback as it is.
            if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (action.equals(getPreviousAction())) {
            if ((playlist != null) && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A paused track resumes when it is asked for again; a playlist this service does not hold
     * is loaded first, through the request's load intent.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request that names a different playlist, or any playlist while none is held, is
        // deferred; the current track keeps playing until the loaded playlist arrives.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            waiting.add(this);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // A cancelled load intent is ignored, and the service stays in the waiting
                    // list.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Example: paused on track 2, a request with index -1 or 2 resumes in place, while index 3
        // starts track 3 from the beginning.
        if (isPaused() && ((index < 0) || (index == currentIndex))) {
            player.start();
            setState(PlaybackState.PLAYING);
            handler.post(positionRunnable);
        } else {
            // An invalid index falls back to the playlist's current index, or to 0 when that is
            // negative.
            play(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    final void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The previous player is released first, so only one player and one position loop exist at
        // a time.
        release();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "rock" and uri "a.mp3" open the asset rock/a.mp3; with no folder
                // the uri is the asset path itself.
                String path = ((playlist.folder == null) || playlist.folder.isEmpty()) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer no longer needs the caller's descriptor once setDataSource
                    // returns, so it is closed at once, also when setDataSource throws.
                    fd.close();
                }
            } else {
                // Files and URLs both go to the string overload, which takes either a path or a
                // URI.
                player.setDataSource(item.uri);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // PREPARING is broadcast before preparation starts, so clients see it before
            // onPrepared or onError.
            setState(PlaybackState.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.PLAYING);
        // told once playing, when the duration is known
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        handler.post(positionRunnable);
    }

    /**
     * The repeat mode decides: the same track again, the next one, or a stop after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTO lets the repeat mode pick the next index; a false result stops playback and clears
        // the current track.
        if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceMode.AUTO)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before stop() clears currentItem, so the error message can still name
        // the track.
        String title = (currentItem != null) ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        broadcast(intent);
    }

    private void stop() {
        // Clears the current track and broadcasts both STOPPED and a now-playing change; the
        // playlist keeps its own index.
        release();
        currentItem = null;
        currentIndex = -1;
        setState(PlaybackState.STOPPED);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void release() {
        // Removing the callback first ends the position loop even while the state still reads
        // PLAYING.
        handler.removeCallbacks(positionRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Back to the start of the current track.
     */
    final void reset() {
        // Only a started or paused player is sought; during preparation or after stop nothing
        // happens.
        if (isPlaying() || isPaused()) {
            player.seekTo(0);
            broadcastPosition(0);
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored so the playlist's playbackState follows this service.
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    final Playlist getPlaylist() {
        return playlist;
    }

    final void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player; a running track keeps playing, and
        // currentIndex keeps its old value until the next play.
        this.playlist = playlist;
    }

    final void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * -1 when no track is playing or paused.
     */
    final int getCurrentPosition() {
        // Guarded by state, because a player that is preparing or released has no position to
        // read.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    final int getDuration() {
        // Unlike getCurrentPosition, this gives 0, not -1, when nothing is loaded.
        return (isPlaying() || isPaused()) ? player.getDuration() : 0;
    }

    final boolean isPlaying() {
        return playbackState == PlaybackState.PLAYING;
    }

    final boolean isPaused() {
        return playbackState == PlaybackState.PAUSED;
    }

    final boolean isStopped() {
        return playbackState == PlaybackState.STOPPED;
    }

    final boolean isStreaming() {
        // True only while a URL or stream item plays; a paused remote track does not count.
        return isPlaying() && (currentItem != null) && currentItem.isRemote();
    }

    final AudioItem getCurrentItem() {
        return currentItem;
    }

    final boolean hasCurrentTrack() {
        return currentItem != null;
    }

    final String getNowPlayingText() {
        // Falls back to the no_track string resource when nothing is current.
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    final PlaybackState getPlaybackState() {
        return playbackState;
    }

    final Playlist.RepeatMode getRepeatMode() {
        // With no playlist held, the getters give repeat OFF and shuffle SEQUENTIAL, and the
        // setters do nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    final void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    final Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    final void setShuffleMode(Playlist.ShuffleMode mode) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
    }
}
