/*
 * Robolectric tests that drive the audio service with intents and check its playback state,
 * now-playing text and broadcasts. setUp makes every media source report a 60000 ms duration with
 * no preparation delay, and records five broadcast actions. It binds SoundboardService to reach
 * the AudioService behind the binder, then gives it a three-track asset playlist. send starts the
 * service with an action and a track index, runs the pending service starts and idles. trackEnds
 * fires the player's completion listener so each test can act out the end of a track.
 */
package com.mivorio.dev230101.app214369;

import static com.mivorio.dev230101.app214369.TestHost.APP;
import static com.mivorio.dev230101.app214369.TestHost.actions;
import static com.mivorio.dev230101.app214369.TestHost.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = APP + "broadcast.";
    private static final String[] TITLES = {"Applause", "Drum roll", "Horn"};

    private List<Intent> received;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        received = TestHost.record(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
                BROADCAST + "TRACK_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
        // Binding with a null intent is enough here, because the test only needs the binder's
        // reference to the running AudioService.
        ServiceBinder<?> binder = (ServiceBinder<?>) TestHost.service(SoundboardService.class).onBind(null);
        service = (AudioService) binder.serviceReference.get();
        playlist = new Playlist.PlaylistExpander("test/playlist", "Test")
                .addTracks(new String[] {"applause.wav", "drumroll.wav", "horn.wav"}, TITLES, new String[0],
                        new String[] {"ASSET", "ASSET", "ASSET"})
                .build();
        // The playlist holds bare file names, so the folder is set on its own before the service
        // receives the playlist.
        playlist.folder = "sounds";
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) throws Exception {
        // Actions that need no track get -1 as the index; play uses the index to pick the track.
        context().startService(new Intent(action, null, context(), SoundboardService.class)
                .putExtra(APP + "extra.TRACK_INDEX", index));
        TestHost.startServices();
        TestHost.idle();
    }

    private void trackEnds() {
        shadowOf(service.player).invokeCompletionListener();
        TestHost.idle();
    }

    @Test
    public void playsAssetTrackAndFollowsControls() throws Exception {
        // Index 1 selects TITLES[1], so the now-playing text must be "Drum roll".
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Drum roll", service.getNowPlayingText());
        assertTrue(actions(received).containsAll(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED")));
        // The list is cleared first so that the next check proves a new POSITION_CHANGED was sent
        // while the looper ran for one second.
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(actions(received).contains("POSITION_CHANGED"));

        // The player is kept so the test can confirm that resuming after pause reuses the same
        // MediaPlayer and does not build a new one.
        android.media.MediaPlayer player = service.player;
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertSame(player, service.player);

        // Next moves from index 1 to 2 ("Horn"), and previous returns to 1 while playback keeps
        // running.
        send(service.getNextAction(), -1);
        assertEquals("Horn", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the text falls back to the no_track string and no longer shows a title.
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void repeatModeRulesTrackEndAndBadTrackReportsError() throws Exception {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS set, the end of the last track (index 2) wraps to index 0, "Applause".
        trackEnds();
        assertEquals("Applause", service.getNowPlayingText());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        trackEnds();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 2);
        // With repeat OFF, the end of the last track leaves the service stopped.
        trackEnds();
        assertTrue(service.isStopped());

        // The appended item is index 3, and no matching asset is set up for it, so playing it must
        // fail.
        playlist.items.add(new AudioItem("missing.wav", "Missing", "", TrackType.ASSET));
        send(service.getPlayAction(), 3);
        assertTrue(service.isStopped());
        Intent error = received.get(received.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        // The last broadcast is ERROR, and its message is the unable_to_play_track string
        // formatted with the item's title.
        assertEquals(service.getString(R.string.unable_to_play_track, "Missing"), error.getStringExtra(APP + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playsTrackOfPlaylistThatItLoadsFirst() throws Exception {
        // Three titles go with two files, so the track at index 1 is titled "Drum roll"; the types
        // array is empty.
        Playlist saved = new Playlist.PlaylistExpander("Audio20767/playlist_0", "Soundboard")
                .addTracks(new String[] {"sounds/applause.wav", "sounds/horn.wav"}, TITLES, new String[0], new String[0])
                .build();
        new Playlist.PlaylistFile(saved).save(context(), "Audio20767_playlist.json");
        Intent load = Audio20767_PlaylistManager.createLoadIntent(context(), "Audio20767_playlist.json");
        // The play intent goes straight to AudioService and carries a PendingIntent that loads the
        // saved file, together with the playlist id that should end up playing.
        context().startService(new Intent(APP + "audio.action.PLAY", null, context(), AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYLIST_ID", "Audio20767/playlist_0")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context(), 1, load, 0)));

        AudioService audio = TestHost.service(AudioService.class);
        // Playback starts only after the playlist loads, so the test waits for isPlaying and does
        // not just idle once.
        TestHost.await(audio::isPlaying);
        assertEquals("Drum roll", audio.getNowPlayingText());
        assertEquals("Audio20767/playlist_0", audio.getPlaylist().id);
    }
}
