/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and stores each step as a PlaylistStatus in private SharedPreferences so other components can
 * poll it through getStatus and the is* helpers. onHandleIntent picks a branch by intent action:
 * loadPlaylist reads a file, expansion rebuilds the current playlist with tracks from four
 * string-array resources, and savePlaylist writes one out. Each outcome goes out as a local
 * broadcast carrying the filename, playlist id or status name. Loaded and expanded playlists are
 * kept in a static field that save and expand read back. A cancel intent is acted on in
 * onStartCommand on the main thread, flagging the volatile loader and expander that the worker is
 * using.
 */
package com.renverix.everglow;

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
 * An {@link IntentService} subclass for handling playlist loading, expanding,
 * and saving requests in a background thread. To report success
 * (or failure), local broadcast intents are sent.
 */
public class Audioplayer_1585846613_ab225aee83_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager.broadcast.ERROR";

	static final String STATUS = "STATUS";

	private static final String PREFS_NAME = "com.renverix.everglow.Audioplayer_1585846613_ab225aee83.PlaylistManager";

	/**
	 * Returns the prefix shared by every ACTION_ constant above, e.g. prefix + "action.LOAD"
	 * equals ACTION_LOAD; the EXTRA_ keys use a different prefix and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.renverix.everglow.Audioplayer_1585846613_ab225aee83" +
				".PlaylistManager.";
	}

	static final String EXTRA_FILENAME = "com.renverix.everglow.PlaylistManager.extra.FILENAME",
						EXTRA_MAX_AGE_MILLISECS = "com.renverix.everglow.PlaylistManager.extra.MAX_AGE_MILLISECS",
						EXTRA_FILES_RES_ID = "com.renverix.everglow.PlaylistManager.extra.FILES_RES_ID",
						EXTRA_TITLES_RES_ID = "com.renverix.everglow.PlaylistManager.extra.TITLES_RES_ID",
						EXTRA_DESCRIPTIONS_RES_ID = "com.renverix.everglow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						EXTRA_TRACK_TYPES_RES_ID = "com.renverix.everglow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						EXTRA_SAVE_AFTER_EXPANDING = "com.renverix.everglow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						EXTRA_PLAYLIST_ID = "com.renverix.everglow.PlaylistManager.extra.PLAYLIST_ID",
						EXTRA_STATUS = "com.renverix.everglow.PlaylistManager.extra.STATUS";

	/**
	 * 24*3600*1000 = 86,400,000 fits in an int, so no overflow; used only when an ACTION_LOAD
	 * intent has no EXTRA_MAX_AGE_MILLISECS, which newLoadIntent always sets.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*3600*1000; // 24 hours

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; the broadcast methods put its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile so onStartCommand and onDestroy see the instance the worker thread last assigned
	 * and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/** The playlist that is currently loaded. */
	private static Playlist currentPlaylist;

	public Audioplayer_1585846613_ab225aee83_PlaylistManager() {
		super("Audioplayer_1585846613_ab225aee83_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585846613_ab225aee83_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a stored playlist of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value rather than an instance field, so it works from any component;
	 * returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS, status.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts here and in isSaving, so both helpers return true during an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString(key, status.name());
				statusEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast method can rely on
		// broadcaster being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a request the worker is still busy with; the cancel intent is still passed to super and
		// later does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// request the PlaylistLoader to stop
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			// request the PlaylistBuilder to stop
			if (expander != null) {
				expander.cancel();
			}
			// request the service to stop
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// request the PlaylistLoader to stop
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// Reached only when no save is in progress and the loader is still reading or writing;
			// a running save is left to finish.
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		// request the PlaylistBuilder to stop
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first; loadPlaylist then overwrites it with FRESH, STALE,
				// NOT_FOUND or ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any of the three sources wins over the load result and
					// overwrites the status loadPlaylist stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Also publishes the playlist as the current one.
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						// Receivers learn the reason from EXTRA_STATUS, such as NOT_FOUND, STALE
						// or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist == null) {
					// no loaded playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String loadedPlaylistId = loadedPlaylist.id;
					// Each id is passed to getStringArray, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist is
					// called and reports ERROR_SAVING; an empty one disables saving.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (loadedPlaylist != null) { // expand loadedPlaylist
						final Resources res = getResources();
						if (res != null) {
							// The builder takes the loaded playlist's id and title, so the
							// expanded playlist keeps the same id.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// take over the properties of the loaded playlist
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during building is reported as CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, which also makes the expanded
						// playlist current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// save the expanded playlist right away?
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) { // a cancel seen before expanding was reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// save the current playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Synchronously save playlist to given filename.
	 * This method should not be called on the main thread.
	 *
	 * @param playlist  the playlist to save
	 * @param filename  the filename for the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a cancel intent can reach the writing loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				// store saved status
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps success out of the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// store error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		broadcastError(filename, null);
	}

	/**
	 * Load a playlist synchronously from the given filename.
	 *
	 * @param filename         the filename of the playlist
	 * @param maxAgeMillisecs  the maximum age of the playlist, or 0 for no limit
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader();
		if (newLoader == null) {
			return null;
		}
		// Published before reading so a cancel arriving during readFile can flag this loader.
		loader = newLoader;

		try {
			// Taken before reading, so the read time does not count towards the playlist's age.
			long now = System.currentTimeMillis();
			loader.readFile(this, filename);
			// A cancel without failure leaves the status at LOADING; onHandleIntent then reports
			// it as CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} else {
				// E.g. maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives age
				// 90,000,000 > maxAge, so STALE; a timestamp in the future gives a negative age
				// and is also stale.
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null; // maxAgeMillisecs exceeded
				} else {
					Playlist playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught before the general
			// handler to get NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist see the new playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status, filename and playlist id let receivers tell which request failed and why; null
		// values are left out.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
