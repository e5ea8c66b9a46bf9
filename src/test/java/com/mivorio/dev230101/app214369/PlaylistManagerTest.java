/*
 * Tests Audio20767_PlaylistManager by calling onHandleIntent directly for load, save and expand.
 * Each test checks the newest broadcast and the current playlist, which is read and replaced
 * through the statically imported accessors. setUp records five result actions and installs an
 * empty playlist with an id. last sends an action with a file name and returns the newest
 * broadcast. expand builds a playlist from four resource arrays, with saving on or off.
 */
package com.mivorio.dev230101.app214369;

import static com.mivorio.dev230101.app214369.Audio20767_PlaylistManager.*;
import static com.mivorio.dev230101.app214369.TestHost.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio20767_playlist.json";

    private List<Intent> received;
    private Audio20767_PlaylistManager manager;

    @Before
    public void setUp() {
        received = TestHost.record(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED,
                ACTION_PLAYLIST_SAVED, ACTION_PLAYLISTMGR_ERROR);
        manager = TestHost.service(Audio20767_PlaylistManager.class);
        // The current playlist is reset in every setUp, so each test starts from the same empty
        // playlist.
        setCurrentPlaylist(new Playlist.PlaylistExpander("Audio20767/playlist_0", "Soundboard").build());
    }

    private Intent last(String action, String file) {
        Intent intent = new Intent(action, null, context(), Audio20767_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, file);
        manager.onHandleIntent(intent);
        TestHost.idle();
        return received.get(received.size() - 1);
    }

    private Intent expand(boolean save) {
        Intent intent = new Intent(ACTION_PLAYLISTMGR_BASE_EXPAND, null, context(), Audio20767_PlaylistManager.class)
                .putExtra(EXTRA_TRACK_FILES_RES_ID, R.array.Audio20767_track_files)
                .putExtra(EXTRA_TRACK_TITLES_RES_ID, R.array.Audio20767_track_titles)
                .putExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, R.array.Audio20767_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio20767_track_types)
                .putExtra(EXTRA_PLAYLIST_FILENAME, FILE)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
        manager.onHandleIntent(intent);
        TestHost.idle();
        return received.get(received.size() - 1);
    }

    @Test
    public void loadFollowsTheFileAndItsAge() throws Exception {
        expand(true);
        // Clearing the current playlist after the expand-and-save means the following load can
        // only get its four tracks from the file.
        setCurrentPlaylist(null);
        received.clear();

        Intent loaded = last(ACTION_PLAYLISTMGR_BASE_LOAD, FILE);
        assertEquals(ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Audio20767/playlist_0", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(manager));
        assertEquals(4, getCurrentPlaylist().size());
        assertFalse(isLoading(manager) || isSaving(manager) || isExpanding(manager));

        File file = context().getFileStreamPath(FILE);
        // Setting the file's modified time two days back makes the next load report NOT_LOADED
        // with status STALE, not LOADED.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        Intent stale = last(ACTION_PLAYLISTMGR_BASE_LOAD, FILE);
        assertEquals(ACTION_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", last(ACTION_PLAYLISTMGR_BASE_LOAD, "none.json").getStringExtra(EXTRA_STATUS));
        // An empty file name does not count as a missing file; it gives the error action with
        // ERROR_LOADING.
        Intent error = last(ACTION_PLAYLISTMGR_BASE_LOAD, "");
        assertEquals(ACTION_PLAYLISTMGR_ERROR, error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSavesThem() throws Exception {
        assertEquals(ACTION_PLAYLIST_SAVED, expand(true).getAction());
        // Expanding with save sends EXPANDED first and SAVED last.
        assertEquals(ACTION_PLAYLIST_EXPANDED, received.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(manager));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(4, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals(Arrays.asList("sounds/applause.wav", "Applause", "A crowd claps.", TrackType.ASSET),
                Arrays.asList(first.uri, first.title, first.description, first.type));
        // The fourth item's type comes from the types array as URL, while the first is ASSET.
        assertEquals(TrackType.URL, expanded.getItem(3).type);

        setCurrentPlaylist(null);
        last(ACTION_PLAYLISTMGR_BASE_LOAD, FILE);
        // Reloading the saved file gives back the same items, so expand-then-save round-trips
        // through the file.
        assertEquals(expanded.items, getCurrentPlaylist().items);

        setCurrentPlaylist(null);
        // With no current playlist, the expand without saving ends in ERROR_EXPANDING.
        Intent error = expand(false);
        assertEquals(ACTION_PLAYLISTMGR_ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveNeedsPlaylistAndCancelEndsWork() throws Exception {
        assertEquals(ACTION_PLAYLIST_SAVED, last(ACTION_PLAYLISTMGR_BASE_SAVE, FILE).getAction());
        assertTrue(context().getFileStreamPath(FILE).exists());
        Playlist current = getCurrentPlaylist();
        setCurrentPlaylist(null);
        // Saving with no current playlist gives ERROR_SAVING.
        assertEquals("ERROR_SAVING", last(ACTION_PLAYLISTMGR_BASE_SAVE, FILE).getStringExtra(EXTRA_STATUS));

        // The cancel stays in effect for the load and expand that follow: the load reports
        // CANCELLED_LOADING and leaves the playlist null. The expand reports CANCELLED_EXPANDING
        // and leaves the restored playlist with zero items.
        manager.onStartCommand(new Intent(ACTION_PLAYLISTMGR_BASE_CANCEL), 0, 1);
        assertEquals("CANCELLED_LOADING", last(ACTION_PLAYLISTMGR_BASE_LOAD, FILE).getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
        setCurrentPlaylist(current);
        assertEquals("CANCELLED_EXPANDING", expand(true).getStringExtra(EXTRA_STATUS));
        assertEquals(0, getCurrentPlaylist().size());
    }
}
