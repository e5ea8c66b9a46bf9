/*
 * Keeps a playlist's tracks and settings plus a current index, which moveToNext and moveToPrevious
 * step according to the shuffle and repeat modes. PlaylistFile stores a playlist as JSON in the
 * app's private files and reads it back. The Playlist(PlaylistFile, Context) constructor copies
 * from a PlaylistFile whose playlist was set by load or by its constructor. PlaylistExpander
 * gathers tracks from parallel arrays, and build makes a new playlist from them. Both helpers keep
 * a volatile state, so another thread can set CANCELLED to stop a long load or expansion between
 * buffers or tracks.
 */
package com.mivorio.dev230101.app214369;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, and the modes that decide which track comes
 * next. Two playlists with the same id are the same logical playlist.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CreationMode { MANUAL }

    /**
     * AUTO is the move at a track's end, where ONE_TRACK repeats; MANUAL is a user's skip.
     */
    public enum AdvanceMode { MANUAL, AUTO }

    // picks the next track in shuffle mode
    private static Random random;

    String id;
    String name;
    String title;
    /**
     * Asset folder that the ASSET tracks' uris are relative to; none when empty.
     */
    String folder;
    String directory;
    String description;
    TrackType trackType = TrackType.ASSET;
    List<AudioItem> items = new ArrayList<AudioItem>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    CreationMode creationMode = CreationMode.MANUAL;
    String sortOrder;
    String ownerClassName;
    PlaybackState playbackState = PlaybackState.STOPPED;
    /**
     * -1 means no current track; it is the value of a new or built playlist.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that PlaylistFile.load read.
     */
    Playlist(PlaylistFile file, Context context) {
        // The track list is shared with the loaded playlist, not copied, and playbackState is not
        // taken over, so it starts as STOPPED.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        folder = loaded.folder;
        directory = loaded.directory;
        description = loaded.description;
        trackType = loaded.trackType;
        items = loaded.items;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        creationMode = loaded.creationMode;
        sortOrder = loaded.sortOrder;
        ownerClassName = loaded.ownerClassName;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Creates the shared Random lazily under the class lock, so callers racing on first use end up
     * with a single instance.
     */
    static void ensureInitialized() {
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /**
     * Whether this app's playlists are built by the playlist manager (and can be refreshed).
     */
    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer is fixed per build of the app.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    final int size() {
        return items.size();
    }

    /**
     * Valid indexes run from 0 to size - 1, so none exist in an empty list.
     */
    final boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * null for an index outside the list.
     */
    final AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    final String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    final int getCurrentIndex() {
        return currentIndex;
    }

    final void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Since -1 is never valid, a playlist with no current track reports no row as current.
     */
    final boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares ids only, with nulls allowed, so two playlists that both lack an id count as the
     * same.
     */
    final boolean isSamePlaylist(Playlist other) {
        return (other != null) && EqualityUtils.equal(id, other.id);
    }

    /**
     * @return false when there is no next track: the end of the list with repeat off
     */
    final boolean moveToNext(AdvanceMode mode) {
        // An empty list leaves currentIndex untouched.
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track applies only to AUTO moves with a real current track; a MANUAL skip
        // falls through and moves on.
        if ((mode == AdvanceMode.AUTO) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle ignores both the end of the list and the repeat mode, never returns false, and
        // can pick the current track again.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureInitialized();
            currentIndex = random.nextInt(items.size());
            return true;
        }
        // Sequential example with 3 tracks: -1 goes to 0 and 1 goes to 2; at 2 the index wraps to
        // 0 with ALL_TRACKS, otherwise the call returns false and the index stays 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * @return false at the first track, unless repeating all tracks wraps to the last
     */
    final boolean moveToPrevious() {
        // From 3 in a 4-track list this moves to 2. An index past the end fails the second check
        // and is handled like the first track.
        if (currentIndex > 0 && isValidIndex(currentIndex - 1)) {
            currentIndex--;
            return true;
        }
        // At index 0 or -1 in a 4-track list with ALL_TRACKS, the index wraps to 3.
        if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * A playlist as JSON in one of the app's files.
     */
    public static class PlaylistFile {

        public enum FileState { IDLE, DOWNLOADING, LOADED, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so that a cancel set on another thread is seen by the read loop in load.
         */
        volatile FileState state = FileState.IDLE;
        /**
         * Modification time of the file as it was when load last parsed it successfully.
         */
        long lastModified;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        final boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when the app has no such file
         */
        final void load(Context context, String name) throws IOException {
            // The name is resolved inside the app's private files folder, so it must not contain a
            // path separator.
            File file = context.getFileStreamPath(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked before each read of up to 8192 bytes, so a cancel takes
                // effect within one buffer.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // On cancel nothing is parsed, and playlist, lastModified and the CANCELLED state are
            // left as they were.
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(data.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // The timestamp is recorded only after parsing succeeded.
            lastModified = file.lastModified();
            state = FileState.LOADED;
        }

        /**
         * Writes the whole JSON text in one go; state becomes SAVED only after the stream has
         * closed, so a failure leaves the previous state.
         */
        final void save(Context context, String name) throws IOException {
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // An existing file of that name is overwritten from its start.
            OutputStream out = new FileOutputStream(context.getFileStreamPath(name));
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = FileState.SAVED;
        }

        /**
         * Enums are stored by constant name, so renaming a constant makes older files fail in
         * fromJson. A null field is left out by put and reads back as null through optString.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                    .put("folder", playlist.folder).put("directory", playlist.directory)
                    .put("description", playlist.description).put("trackType", playlist.trackType.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("creationMode", playlist.creationMode.name()).put("sortOrder", playlist.sortOrder)
                    .put("ownerClassName", playlist.ownerClassName).put("currentIndex", playlist.currentIndex)
                    .put("items", tracks);
        }

        /**
         * Required keys are trackType, shuffleMode, repeatMode, creationMode and items, and each
         * track needs uri and type; a missing one throws JSONException. Every other field may be
         * absent.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.directory = json.optString("directory", null);
            playlist.description = json.optString("description", null);
            playlist.trackType = TrackType.valueOf(json.getString("trackType"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.creationMode = CreationMode.valueOf(json.getString("creationMode"));
            playlist.sortOrder = json.optString("sortOrder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // A missing index reads back as -1. A stored index is not checked against the track
            // count, so only isValidIndex guards it.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays; a cancel stops it between tracks.
     */
    public static class PlaylistExpander {

        /**
         * IDLE until addTracks first runs. EXPANDING during the loop, EXPANDED once all tracks are
         * added, CANCELLED once cancel is called.
         */
        public enum ExpanderState { IDLE, EXPANDING, EXPANDED, CANCELLED }

        String id;
        String name;
        String title;
        String directory;
        String description;
        TrackType trackType = TrackType.ASSET;
        CreationMode creationMode = CreationMode.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        /**
         * Volatile so that cancel from another thread stops the loop in addTracks.
         */
        volatile ExpanderState state = ExpanderState.IDLE;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander(Context context) {
            this.name = context.getString(R.string.app_name);
        }

        /**
         * One track per file; a missing title or description is empty, a missing type is the
         * playlist's track type.
         */
        final PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before this call keeps CANCELLED, and the loop below adds nothing.
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.EXPANDING;
            }
            // The arrays are parallel by index. With 3 files and 1 title, tracks 2 and 3 get an
            // empty title. An unknown type name makes valueOf throw IllegalArgumentException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i],
                        (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "",
                        (i < types.length) ? TrackType.valueOf(types[i]) : trackType));
            }
            // A cancel during the loop keeps the tracks added so far and leaves the state
            // CANCELLED.
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        /**
         * Replaces rather than appends; clearing happens even if the expander is already
         * cancelled, which can leave it empty.
         */
        final PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * The playlist gets its own copy of the list, so later calls on the expander do not change
         * it. Its folder stays unset and its index stays -1.
         */
        final Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.directory = directory;
            playlist.description = description;
            playlist.trackType = trackType;
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * May be called from any thread; the expansion loop stops before its next track.
         */
        final void cancel() {
            state = ExpanderState.CANCELLED;
        }

        final boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
