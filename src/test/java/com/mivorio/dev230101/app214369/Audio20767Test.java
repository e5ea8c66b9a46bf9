/*
 * Robolectric tests that drive the Audio20767 soundboard activity the way a user would, by tapping
 * rows, buttons and indicators and by choosing options and context menu items. They then check the
 * visible rows, the status text, started service intents, toasts, saved preferences and dialogs.
 * launch goes through TestHost, and launchWithRemoteTracks first saves a playlist whose second and
 * third tracks point at a local HttpServer, which tearDown stops. Playback, playlist expansion,
 * metadata fetches and downloads finish later or on other threads, so the checks wait with
 * TestHost.await or idle the main looper before asserting.
 */
package com.mivorio.dev230101.app214369;

import static com.mivorio.dev230101.app214369.TestHost.APP;
import static com.mivorio.dev230101.app214369.TestHost.actions;
import static com.mivorio.dev230101.app214369.TestHost.context;
import static com.mivorio.dev230101.app214369.TestHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio20767Test {
    /**
     * The rows the bundled playlist expands to, in display order; rows() is compared with it after
     * a fresh expansion, after a reload from the saved file and after a refresh.
     */
    private static final List<String> TITLES = Arrays.asList("Applause", "Drum roll", "Horn", "Fanfare");

    private ActivityController<Audio20767> controller;
    private Audio20767 activity;
    /**
     * Set only by launchWithRemoteTracks and null in the other tests, which is why tearDown checks
     * it.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void launch() throws Exception {
        controller = TestHost.launch();
        activity = controller.get();
    }

    /** A saved playlist with an asset, a sound at a local server and a live stream. */
    private void launchWithRemoteTracks() throws Exception {
        server = TestHost.serve("/", 200, "audio/mpeg", "ID3-fanfare".getBytes());
        // The arrays are parallel by index: uris, titles, an empty third array and TrackType
        // names, so row 0 is the ASSET Applause, row 1 the URL Fanfare and row 2 the STREAM Radio.
        Playlist saved = new Playlist.PlaylistExpander("Audio20767/playlist_0", "Soundboard")
                .addTracks(new String[] {"sounds/applause.wav", TestHost.url(server, "/fanfare.mp3"), TestHost.url(server, "/live")},
                        new String[] {"Applause", "Fanfare", "Radio"}, new String[0], new String[] {"ASSET", "URL", "STREAM"})
                .build();
        // The file name is the one the first launch writes, so launch loads these three tracks
        // instead of expanding the bundled list.
        new Playlist.PlaylistFile(saved).save(context(), "Audio20767_playlist.json");
        launch();
    }

    /**
     * The soundboard player held by TestHost; tests read its state and compare its action strings
     * with the intents the activity starts.
     */
    private SoundboardService player() {
        return TestHost.service(SoundboardService.class);
    }

    private String statusText() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Invalidating the menu and idling the looper rebuilds the toolbar menu, so checked states and
     * visible items reflect the latest change before they are read.
     */
    private Menu optionsMenu() {
        activity.invalidateOptionsMenu();
        TestHost.idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Each call removes one intent from the started-services queue and returns null once it is
     * empty, so calls read intents in the order they were started.
     */
    private Intent nextStarted() {
        return shadowOf(context()).getNextStartedService();
    }

    /**
     * Lets the row's view fill a ContextMenuBuilder as a long press would, then copies the items
     * in menu order; row indexes the laid-out children of the RecyclerView.
     */
    private List<MenuItem> contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getChildAt(row).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /**
     * Only the first item with the given group id is chosen, and the activity must report it
     * handled; if no item matches, the test fails.
     */
    private void select(int row, int group) {
        for (MenuItem item : contextMenu(row)) {
            if (item.getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoads() throws Exception {
        // Records the manager's loaded and expanded broadcasts, showing that the first launch
        // expands the bundled playlist and the second loads the file the first one saved.
        List<Intent> manager = TestHost.record(Audio20767_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audio20767_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        launch();
        assertEquals(TITLES, rows(activity));
        assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
        assertTrue(context().getFileStreamPath("Audio20767_playlist.json").exists());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), actions(manager));
        // Runs the first launch's queued main-thread work before launching again.
        TestHost.idle();

        launch();
        assertEquals(TITLES, rows(activity));
        // The list still holds the first launch's broadcast, so the second launch adds only
        // PLAYLIST_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), actions(manager));
    }

    @Test
    public void tappedRowPlaysAndShowsProgressAndErrors() throws Exception {
        launch();
        // Clicking the second row plays Drum roll; the row gains the "> " marker while the status
        // line shows the bare title.
        activity.recyclerView.getChildAt(1).performClick();
        TestHost.await(() -> player().isPlaying());
        assertEquals("> Drum roll", rows(activity).get(1));
        assertEquals("Drum roll", statusText());

        // Advancing the main looper five seconds lets the periodic progress updates run, so the
        // seek bar passes 4000 and the time label follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 4000);
        assertEquals("0:04", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        // Firing the error listener of the service's shadowed MediaPlayer makes the activity
        // replace the title with the unable-to-play message for the same track.
        shadowOf(player().player).invokeErrorListener(1, 0);
        TestHost.idle();
        assertEquals(activity.getString(R.string.unable_to_play_track, "Drum roll"), statusText());
    }

    @Test
    public void buttonsSendActionsOrMoveSelection() throws Exception {
        launch();
        // The two arrays are parallel: each button click must start the player service with the
        // action at the same index, read back in click order.
        int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next};
        String[] actions = {player().getPlayAction(), player().getPauseAction(), player().getStopAction(),
                player().getPreviousAction(), player().getNextAction()};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(actions[i], nextStarted().getAction());
        }

        // Once the player holds a different playlist, prev and next start no service and only move
        // the highlighted row, which ends on the first row after next, next, prev.
        player().setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertNull(nextStarted());
        // Idling lets the list redraw so the moved marker shows up in rows().
        TestHost.idle();
        assertEquals("> Applause", rows(activity).get(0));
    }

    @Test
    public void repeatIndicatorCyclesAndMenuFollows() throws Exception {
        launch();
        // Three parallel arrays: clicks of the repeat indicator step the mode through ONE_TRACK,
        // ALL_TRACKS and OFF, and each step is checked by its toast, the REPEAT_MODE preference
        // and the checked options item.
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], activity.getSharedPreferences(APP + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            assertTrue(optionsMenu().findItem(checked[i]).isChecked());
        }

        // The options Stop item sends the same stop action as the button, and with no current
        // track the go-to-current-track item only shows a toast.
        assertTrue(activity.onOptionsItemSelected(optionsMenu().findItem(R.id.stop)));
        assertEquals(player().getStopAction(), nextStarted().getAction());
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleIndicatorAndMenuSetTheMode() throws Exception {
        launch();
        // Each click of the indicator flips the player between SHUFFLE and SEQUENTIAL and toasts
        // the new state.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        // Choosing shuffle from the options menu is stored as SHUFFLE_MODE in the same preferences
        // file as the repeat mode.
        assertTrue(activity.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on)));
        assertEquals("SHUFFLE", activity.getSharedPreferences(APP + "SoundBoardActivity", 0).getString("SHUFFLE_MODE", null));
        // a rebuilt playlist keeps the mode
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh action view stays expanded until the rebuild is done, so its collapse is the
        // point at which the mode is checked.
        TestHost.await(() -> !refresh.isActionViewExpanded());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void shareStaysOff() throws Exception {
        launch();
        // Sharing is absent, both as an options item and as any context menu item of group 4.
        assertNull(optionsMenu().findItem(R.id.share));
        for (MenuItem item : contextMenu(0)) {
            assertFalse(item.getGroupId() == 4);
        }
    }

    @Test
    public void refreshExpandsWithProgressShownUntilDone() throws Exception {
        launch();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The action view expands at once, before the expand request has been handled.
        assertTrue(refresh.isActionViewExpanded());
        // Peeking leaves the intent queued, unlike nextStarted.
        Intent expand = shadowOf(context()).peekNextStartedService();
        assertEquals(Audio20767_PlaylistManager.ACTION_PLAYLISTMGR_BASE_EXPAND, expand.getAction());
        // The request carries the resource id of the track types array, whose entries are
        // TrackType names.
        assertEquals(R.array.Audio20767_track_types, expand.getIntExtra(Audio20767_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0));
        TestHost.await(() -> !refresh.isActionViewExpanded());
        assertEquals(TITLES, rows(activity));
    }

    @Test
    public void trackInfoComesFromContextMenu() throws Exception {
        launch();
        List<String> titles = new ArrayList<>();
        for (MenuItem item : contextMenu(0)) {
            titles.add(item.getTitle().toString());
        }
        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Track info", "Play", "Pause", "Stop", "Reset progress"), titles);

        // This item first shows a ProgressDialog while the details are fetched, then an
        // AlertDialog with the title and description.
        select(0, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Applause", ((TextView) details.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A crowd claps.", ((TextView) details.findViewById(R.id.description_text)).getText().toString());

        // turned while fetching, before the list is loaded again
        details.cancel();
        List<Runnable> fetches = new ArrayList<>();
        // Queuing AsyncTasks instead of running them holds the fetch until after the recreation,
        // so its result reaches the new activity.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        select(0, 6);
        controller.recreate();
        activity = controller.get();
        // as Android brings back the progress dialog that was showing
        activity.showDialog(3);
        // Runs the held tasks in the order they were submitted.
        while (!fetches.isEmpty()) {
            fetches.remove(0).run();
        }
        // The result has to appear as a visible AlertDialog in the recreated activity.
        TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Applause", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setAsSoundAsksForGrantsThenStartsService() throws Exception {
        launchWithRemoteTracks();
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE));
        // With WRITE_SETTINGS denied through app ops, choosing a set-as item shows the permission
        // request and starts no service.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 1);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.write_settings_permission_request), message.getText().toString());
        assertNull(nextStarted());

        // Once write settings is allowed, storage permission is granted and storage is mounted,
        // the set-as item reaches SetRingtoneService.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(0, 3);
        Intent set = nextStarted();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The intent carries the row's AudioItem and the alarm ringtone type under APP-prefixed
        // keys.
        AudioItem item = set.getParcelableExtra(APP + "SetRingtoneService.AUDIO_ITEM");
        assertEquals("sounds/applause.wav", item.uri);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(APP + "SetRingtoneService.RINGTONE_TYPE", 0));

        // The third row is the STREAM track, so setting it as a sound is refused with a toast and
        // nothing is started.
        select(2, 2);
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackDownloadsPlaysCancelsAndDeletes() throws Exception {
        launchWithRemoteTracks();
        // Fetched before playing so that the cache's file path for the URL can be looked up
        // afterwards.
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        String url = TestHost.url(server, "/fanfare.mp3");
        // Playing the URL row goes through AudioService rather than SoundboardService, and the
        // played file ends up in the cache.
        select(1, 11);
        AudioService audio = TestHost.service(AudioService.class);
        TestHost.await(audio::isPlaying);
        assertEquals("Fanfare", audio.getNowPlayingText());
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        // Removing the entry deletes the cached file, and the next item downloads it again until
        // the cache reports DOWNLOADED.
        select(1, 19);
        TestHost.await(() -> !file.exists());
        select(1, 12);
        TestHost.await(() -> cache.getItem(url).status == CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(new File(cache.getFilePath(url)).exists());

        // A second removal clears the pin; a download and then its cancel are sent next.
        select(1, 19);
        TestHost.await(() -> !cache.getItem(url).pinned);
        select(1, 12);
        select(1, 13);
        // Discards the first started intent so that the next one read is the cancel, which goes to
        // FileDownloader with the URL as FROM_URI.
        nextStarted();
        Intent cancel = nextStarted();
        assertEquals(APP + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(APP + "extra.FROM_URI"));
    }

    @Test
    public void contextActionsActOnCurrentTrack() throws Exception {
        launch();
        // Plays the first row through the soundboard player, lets three seconds pass, then stores
        // 50 as its cached progress so the reset can be seen in both places.
        select(0, 14);
        TestHost.await(() -> player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        cache.setProgress("sounds/applause.wav", 50);

        // Resetting puts playback back under one second and zeroes the cached progress; pause and
        // stop follow, and each is awaited because the player changes state later.
        select(0, 18);
        TestHost.idle();
        assertTrue(player().getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem("sounds/applause.wav").progress);
        select(0, 16);
        TestHost.await(() -> player().isPaused());
        select(0, 17);
        TestHost.await(() -> player().isStopped());
    }
}
