/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in private shared preferences, so the static status queries can read it without a
 * running instance. The current playlist sits in a static field: a successful LOAD or EXPAND sets
 * it, and EXPAND and SAVE read it, so one of these (or setCurrentPlaylist) must come first. A
 * CANCEL arrives on the main thread through onStartCommand, which sets volatile flags on the
 * service, loader and expander. The worker checks those flags after loading or expanding.
 */
package com.mivorio.dev230101.app214369;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio20767_PlaylistManager extends IntentService {

	/**
	 * Prefix of the actions broadcast by this service.
	 */
	public static final String ACTION_PLAYLISTMGR_BASE_BROADCAST = "com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.broadcast";

	/**
	 * Action that cancels any currently running operations.
	 */
	public static final String ACTION_PLAYLISTMGR_BASE_CANCEL = "com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.action.CANCEL";

	/**
	 * Action that expands the current playlist from resource arrays.
	 */
	public static final String ACTION_PLAYLISTMGR_BASE_EXPAND = "com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.action.EXPAND";

	/**
	 * Action that loads a playlist from a file.
	 */
	public static final String ACTION_PLAYLISTMGR_BASE_LOAD = "com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.action.LOAD";

	/**
	 * Action that saves the current playlist to a file.
	 */
	public static final String ACTION_PLAYLISTMGR_BASE_SAVE = "com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.action.SAVE";

	/**
	 * Broadcast when a playlist has been loaded.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PLAYLISTMGR_BASE_BROADCAST + ".PLAYLIST_LOADED";

	/**
	 * Broadcast when a playlist could not be loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PLAYLISTMGR_BASE_BROADCAST + ".PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast when a playlist has been expanded.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PLAYLISTMGR_BASE_BROADCAST + ".PLAYLIST_EXPANDED";

	/**
	 * Broadcast when a playlist has been saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PLAYLISTMGR_BASE_BROADCAST + ".PLAYLIST_SAVED";

	/**
	 * Broadcast when an operation failed or was cancelled.
	 */
	public static final String ACTION_PLAYLISTMGR_ERROR = ACTION_PLAYLISTMGR_BASE_BROADCAST + ".ERROR";

	/**
	 * Name of the preferences file that setStatus writes and readStatus reads; the status is
	 * stored under the key below as the enum constant's name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev230101.app214369.Audio20767.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

	public static final String EXTRA_SCOPE_BASE = "com.mivorio.dev230101.app214369.";
	public static final String EXTRA_SCOPE_PLAYLIST_MANAGER = EXTRA_SCOPE_BASE + "PlaylistManager.extra.";

	public static final String ACTION_PREFIX = "com.mivorio.dev230101.app214369.Audio20767.PlaylistManager.";

	//Extras
	public static final String EXTRA_PLAYLIST_FILENAME					= EXTRA_SCOPE_PLAYLIST_MANAGER + "FILENAME";
	/**
	 * The four resource id extras name string arrays that EXPAND reads in parallel; each defaults
	 * to 0 when absent, so callers must supply all four.
	 */
	public static final String EXTRA_TRACK_FILES_RES_ID					= EXTRA_SCOPE_PLAYLIST_MANAGER + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TITLES_RES_ID				= EXTRA_SCOPE_PLAYLIST_MANAGER + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID			= EXTRA_SCOPE_PLAYLIST_MANAGER + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID					= EXTRA_SCOPE_PLAYLIST_MANAGER + "TRACK_TYPES_RES_ID";
	/**
	 * LOAD treats a missing extra as one day; a value of 0 or less turns off the age check in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS					= EXTRA_SCOPE_PLAYLIST_MANAGER + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID						= EXTRA_SCOPE_PLAYLIST_MANAGER + "PLAYLIST_ID";
	public static final String EXTRA_STATUS								= EXTRA_SCOPE_PLAYLIST_MANAGER + "STATUS";
	/**
	 * Read only when the filename extra is not the empty string; a null filename still lets it
	 * through, and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_SCOPE_PLAYLIST_MANAGER + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is shared by every service instance and by the static accessors, and it
	 * outlives the service between requests.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark it cancelled while the
	 * worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Only ever set to true, in onStartCommand; the LOAD and EXPAND branches check it before
	 * reporting success.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the same value that setStatus last wrote to preferences; broadcastError and the
	 * NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that makes this service load the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// A max age of 0 skips the staleness check in loadPlaylist, so any file that loads without
		// failure is accepted.
		Intent intent = new Intent(ACTION_PLAYLISTMGR_BASE_LOAD, null, context, Audio20767_PlaylistManager.class);
		intent.putExtra(Audio20767_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(Audio20767_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a Playlist only when the load is neither cancelled nor FAILED and the file is fresh
	 * enough. For example, with maxAgeMillis 86,400,000 and a file last modified 90,000,000 ms
	 * before now, age exceeds the limit, so the status becomes STALE and null is returned. A
	 * modification time in the future gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the time spent loading is not counted as
				// part of the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or FAILED the status stays whatever the caller set (LOADING), and null
				// is returned.
				if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistFile.FileState.FAILED) {
					//nothing to do; playlist is not loaded
				} else {
					long age = (now - playlistLoader.lastModified);
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it maps the stored name back to
	 * its enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(Audio20767_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio20767_PlaylistManager.PLAYLIST_MANAGER_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(Audio20767_PlaylistManager.PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return Audio20767_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio20767_PlaylistManager.loadedPlaylist = pl;
	}

	/**
	 * Rejects a null playlist and a null or empty filename without touching the loader. A
	 * successful save returns early, so the error tail runs only for invalid input or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together. commit() writes synchronously, so
	 * readStatus callers in other components see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatusPref(Audio20767_PlaylistManager.PLAYLIST_MANAGER_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bIntent = new Intent();
		bIntent.setAction(ACTION_PLAYLIST_SAVED);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		this.broadcastManager.sendBroadcast(bIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Audio20767_PlaylistManager.PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so receivers can tell a cancel from an error. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent bIntent = new Intent();
		bIntent.setAction(ACTION_PLAYLISTMGR_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (id != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.broadcastManager.sendBroadcast(bIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio20767_PlaylistManager.loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio20767_PlaylistManager() {
		super("Audio20767_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	/**
	 * A loader is left alone while saving, so an in-progress save is not marked cancelled. Loads
	 * that are IDLE or DOWNLOADING, and expansions that are IDLE or EXPANDING, are cancelled so
	 * the worker discards their results.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.state == Playlist.PlaylistFile.FileState.DOWNLOADING
					|| playlistLoader.state == Playlist.PlaylistFile.FileState.IDLE) {
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.IDLE
					|| playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 *
	 * @param intent an intent with one of the actions of this service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final Resources res;
			if (ACTION_PLAYLISTMGR_BASE_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// The default is (24*60*60) ms-seconds times 1000 = 86,400,000 ms. The cast makes
				// the multiplication by 1000 happen in long arithmetic.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24 * 60 * 60) * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, maxAge);
				// A result is reported only if none of the service flag, the loader and the
				// expander is cancelled; otherwise the outcome is CANCELLED_LOADING. A null
				// playlist without cancellation produces NOT_LOADED, carrying STALE, NOT_FOUND,
				// ERROR_LOADING or still LOADING (after a FAILED file).
				if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (!(this.playlistExpander !=null) || !this.playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(ACTION_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							Audio20767_PlaylistManager.loadedPlaylist = playlist;
							bIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(bIntent);
						}
					} else {
						Intent bIntent = new Intent();
						bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						this.broadcastManager.sendBroadcast(bIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLISTMGR_BASE_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist left in the static field;
				// without one it ends as ERROR_EXPANDING.
				Playlist targetPlaylist = Audio20767_PlaylistManager.loadedPlaylist;
				String targetPlaylistId = null;
				if (targetPlaylist != null) {
					targetPlaylistId = targetPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final int filesResId = intent.getIntExtra(EXTRA_TRACK_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TRACK_TITLES_RES_ID, 0);
				final int descrResId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				boolean savePlaylist = false;
				if (!"".equals(filename)) {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist playlist = null;
				if (this.cancelled) {
					//cancelled; don't save playlist
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylist.id);
					return;
				} else {
					if (targetPlaylist != null && (res = getResources()) != null) {
						// The expander takes the target's id and name, and the lines below copy
						// its directory, description, title and trackType. This keeps the built
						// playlist's identity while addTracks adds the resource arrays' entries.
						this.playlistExpander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
						if (this.playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descrs = res.getStringArray(descrResId);
							String[] types = res.getStringArray(typesResId);
							this.playlistExpander.directory = targetPlaylist.directory;
							this.playlistExpander.description = targetPlaylist.description;
							this.playlistExpander.title = targetPlaylist.title;
							this.playlistExpander.trackType = targetPlaylist.trackType;
							playlist = this.playlistExpander.addTracks(files, titles, descrs, types)
									.build();
						}
					}
				}
				// Cancellation is checked again after build, so a cancel during addTracks discards
				// the result and skips any save.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					//cancelled; don't save playlist
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the target playlist as it was before expansion, while
					// the static field gets the newly built one before the EXPANDED broadcast.
					AudioService.onPlaylistExpanded(targetPlaylist);
					if (playlist != null) {
						Intent bIntent = new Intent();
						bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio20767_PlaylistManager.loadedPlaylist = playlist;
						bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(bIntent);
					}
					// Saving runs on the same worker thread, so the status moves from EXPANDED to
					// SAVING to SAVED or ERROR_SAVING, and any SAVED broadcast follows the
					// EXPANDED one.
					if (savePlaylist) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetPlaylistId);
					return;
				}

			} else if (ACTION_PLAYLISTMGR_BASE_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING with the given
				// filename.
				savePlaylist(Audio20767_PlaylistManager.loadedPlaylist, filename);
			} else if (ACTION_PLAYLISTMGR_BASE_CANCEL.equals(action)) {
				//not required; handled by onStartCommand()
			}
		}
	}

	/**
	 * IntentService queues intents behind the one running, so a CANCEL handled only in
	 * onHandleIntent would wait until the work it should stop had finished. Handling it here, on
	 * the main thread, reaches the running load or expansion at once. The intent is still passed
	 * to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAYLISTMGR_BASE_CANCEL.equals(intent.getAction())) {
			//Cancellation is signalled through flags that the running work checks.
			this.cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
