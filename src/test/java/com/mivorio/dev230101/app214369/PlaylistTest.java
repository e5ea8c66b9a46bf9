/*
 * Tests Playlist track movement under its repeat and shuffle modes, its JSON file round trip and
 * rejection of broken or missing files, and AudioItem parceling and URI matching. The fixture is
 * three tracks, titled A, B and C, with no descriptions or types.
 */
package com.mivorio.dev230101.app214369;

import static com.mivorio.dev230101.app214369.TestHost.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.mivorio.dev230101.app214369.Playlist.AdvanceMode;
import com.mivorio.dev230101.app214369.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Playlist playlist = new Playlist.PlaylistExpander("p", "P")
            .addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"}, new String[0], new String[0])
            .build();

    @Test
    public void movesFollowRepeatAndShuffleModes() {
        playlist.setCurrentIndex(2);
        // At the last index with repeat OFF, an automatic advance fails.
        assertFalse(playlist.moveToNext(AdvanceMode.AUTO));
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic advance stay on index 2. A manual advance from the last
        // track still fails, so it ignores one-track repeat.
        assertTrue(playlist.moveToNext(AdvanceMode.AUTO));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(AdvanceMode.MANUAL));

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, manual next wraps from index 2 to 0, and previous wraps from 0 back to
        // 2.
        assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous from index 0 fails.
        assertFalse(playlist.moveToPrevious());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, each of 20 automatic advances succeeds and lands on a valid index,
        // though repeat is OFF.
        for (int i = 0; i < 20; i++) {
            assertTrue(playlist.moveToNext(AdvanceMode.AUTO));
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void fileKeepsEveryFieldAndRejectsBadFiles() throws Exception {
        playlist.folder = "sounds";
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // The artist is set on one item so the comparison of loaded items also covers fields
        // outside the constructor.
        playlist.getItem(1).artist = "Band";
        new Playlist.PlaylistFile(playlist).save(context(), "p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context(), "p.json");
        // A Playlist rebuilt from the loaded file must keep the items, id, folder, repeat mode and
        // current index.
        Playlist loaded = new Playlist(file, context());
        assertEquals(playlist.items, loaded.items);
        assertEquals(Arrays.asList("p", "sounds", RepeatMode.ALL_TRACKS, 1),
                Arrays.asList(loaded.id, loaded.folder, loaded.repeatMode, loaded.getCurrentIndex()));

        try (FileOutputStream out = context().openFileOutput("bad.json", 0)) {
            // "items" holds a number here and not a list, so loading must throw an IOException and
            // leave the file state FAILED.
            out.write("{\"items\": 3}".getBytes());
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.load(context(), "bad.json");
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistFile.FileState.FAILED, bad.state);
        }
        try {
            // A file that does not exist gives FileNotFoundException.
            new Playlist.PlaylistFile().load(context(), "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void audioItemSurvivesParcelAndMatchesSpellingsOfItsUri() {
        // The URI ends in a slash so the sameTrack checks below can compare it with a spelling
        // that lacks one.
        AudioItem item = new AudioItem("http://host/a.mp3/", "A", "About A", TrackType.URL);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        // sameTrack treats the two as one track despite leading space, upper-case scheme and host,
        // no trailing slash and different titles; a different path does not match.
        assertTrue(AudioItem.sameTrack(item, new AudioItem(" HTTP://HOST/a.mp3", "", "", TrackType.URL)));
        assertFalse(AudioItem.sameTrack(item, new AudioItem("http://host/b.mp3", "A", "", TrackType.URL)));
    }
}
