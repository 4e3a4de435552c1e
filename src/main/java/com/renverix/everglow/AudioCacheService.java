/*
 * Keeps an in-memory map of audio download items for one named cache file at a time and
 * coordinates separate loader, saver, downloader and updater services through intents and local
 * broadcasts. Client calls such as download, delete, useCache and requestMerge start those
 * services; inner receivers handle their reply broadcasts, update the current map, rebroadcast
 * results to listeners and manage the foreground notification. A static registry maps cache
 * filenames to maps, so a save is requested by name and switching or merging can hand maps between
 * files. loadingFilename and savingFilename hold the single load and save whose replies are
 * awaited, and lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.renverix.everglow;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheController methods delegate to cacheMap and return empty strings, false or an empty
 * item when cacheMap is null, which happens after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {

	/**
	 * Passed as the first argument to each AudioCacheMap this service creates, through
	 * defaultCacheSize().
	 */
	private static final int DEF_CACHESIZE = 1024;
	/**
	 * An empty currentFilename means no cache file has been chosen yet, which useCache treats as
	 * the first selection; a non-empty pendingFilename is loaded once the awaited save replies.
	 */
	private String currentFilename = "", pendingFilename = "";
	/**
	 * A reply from the loader or saver is acted on only when its filename matches these; they are
	 * null until onCreate sets them to "".
	 */
	private String loadingFilename, savingFilename;

	/**
	 * Every status, load, save, download and error notice leaves this service as a broadcast
	 * through this manager.
	 */
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * The map all item calls read and write; it is registered in cacheMaps under currentFilename
	 * whenever it is switched to, merged into or saved.
	 */
	private AudioCacheMap cacheMap;
	/**
	 * Static and so shared by every instance in the process; created lazily by putCacheMap as a
	 * ConcurrentHashMap and keyed by cache filename.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// number of downloads that keep the service in the foreground
	private int foregroundCount;
	/**
	 * lastChangeTime is stamped on each status change and each applied load or merge;
	 * saveStartTime is stamped when a save starts and copied into lastSaveTime only when that save
	 * replies SAVED.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * URIs whose download this service queued or saw reported as DOWNLOADING; set back to null
	 * whenever a removal empties it, so null and empty mean the same.
	 */
	private Set<String> pendingDownloads;

	private FileDownloaderReceiver downloaderReceiver;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the progress notification and the foreground notification share
	 * the same builder settings.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * A map exists from construction, so cacheMap is non-null until onDestroy; its status listener
	 * is attached later in onCreate.
	 */
	public AudioCacheService() {
		super();

		cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	}

	static int defaultCacheSize() {
		return DEF_CACHESIZE;
	}

	/**
	 * Each call raises foregroundCount by one; repeated startForeground calls with the same id
	 * replace the one notification.
	 */
	private void showForeground(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null map removes the entry for filename; a null or empty filename changes nothing.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty filename, before any map has been registered, or when none
	 * is registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}

	/**
	 * The notfound_ flag is read by requestMerge, which then skips asking the loader for that file
	 * again; apply() writes the preference in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under filename before the intent is sent, since the intent carries
	 * only the name. A request for the file already being saved is dropped until that save
	 * replies; a different filename replaces savingFilename, so later replies for the earlier save
	 * are ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMap != null) {
				if ( !filename.equals(savingFilename)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					putCacheMap(filename, cacheMap);
					intent.putExtra("com.example.everglow.extra.FILENAME", filename);
					savingFilename = filename;
					// Stamped before the save starts, so a change made while it runs stays newer
					// than the lastSaveTime that its SAVED reply sets.
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * Makes filename the current cache. With no registered map, the current map when load is true,
	 * else a fresh empty map, is registered and stays current while the loader fills a map whose
	 * LOADED reply merges it in. With a registered map, it is rebound to this service's callbacks
	 * and, when load is true, the previous current map is merged into it first. currentFilename
	 * changes in both cases.
	 */
	private void switchCache(String filename, boolean load) {
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);

		if (map == null) {

			// Only when load is true and a current map exists is it kept and re-registered under
			// the new name; otherwise the new file starts from an empty map.
			if ( !load || cacheMap == null) {
				cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			}
			cacheMap.statusCallback = statusListener;
			AudioCacheService.putCacheMap(filename, cacheMap);

			// startLoader skips this when filename is already loading.
			startLoader(filename);
		}
		else {
			map.deleteCallback = deleteCallback;
			map.statusCallback = statusListener;
			if (load && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}

	/**
	 * Adopts a map that the loader registered under another filename: the current map is merged
	 * into it, it becomes current and is re-registered under currentFilename, and the other file
	 * is deleted from disk, flagged as not found and unregistered. Returns false, changing
	 * nothing, for an empty filename, the current filename or a name with no registered map.
	 */
	private boolean mergeCache(String filename) {
		boolean success = false;

		if (filename != null && filename.length() > 0) {
			if ( !filename.equals(currentFilename)) {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);

				if (map != null) {

					map.deleteCallback = deleteCallback;
					map.statusCallback = statusListener;
					if (map != cacheMap && cacheMap != null) {
						map.merge(cacheMap);
					}
					cacheMap = map;
					// The merged map now stands for the current file, so a later save writes it
					// under currentFilename.
					AudioCacheService.putCacheMap(currentFilename, cacheMap);
					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					File cacheFile = getFileStreamPath(filename);
					final String filepath = cacheFile.getAbsolutePath();

					if (cacheFile.exists()) {
						// the merged cache file is removed; the result is not needed
						new DeleteTask(new DeleteTask.DeleteListener() {
							public void onDeleted(boolean success) {
							}
						}).execute(filepath);
					}
					// Flagging the merged file keeps requestMerge from loading it again even if
					// the asynchronous delete fails.
					markNotFound(this, filename);
					AudioCacheService.putCacheMap(filename, null);
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Writes the current map under currentFilename; startSaver ignores the call while
	 * currentFilename is empty.
	 */
	private void saveIfChanged() {
		if (needsSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Sent in place of a download when the file for fromUri already exists on disk.
	 */
	private void notifyAlreadyInCache(String fromUri, String filepath) {
		Intent update = new Intent();
		update.setAction("com.example.everglow.AudioCache.broadcast.ALREADY_IN_CACHE");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.example.everglow.extra.FROM_URI", fromUri);
		update.putExtra("com.example.everglow.extra.TO_PATH", filepath);

		localBroadcastManager.sendBroadcast(update);
	}

	/**
	 * Save is needed only when the last change is newer than the start of the last save that
	 * replied SAVED, so a change made while that save ran is written by the next one.
	 */
	private boolean needsSave() {

		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Handles replies from the loader service; a reply carrying MERGE_AND_DELETE belongs to
	 * requestMerge, any other to a plain load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if ("com.example.everglow.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

				if (filename != null && filename.length() > 0) {
					// Change time and the LOADED broadcast follow only a successful merge, so a
					// merge that finds no registered map is silent.
					if (intent.getBooleanExtra("com.example.everglow.extra.MERGE_AND_DELETE", false)) {
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					}
					else {
						// A plain load is applied only if its file is still current, so a late
						// reply for a file switched away from is not made current. A load
						// requested for another file is still reported, and its map stays registered.
						if (filename.equals(currentFilename)) {
							// Example: useCache("b") registered an empty placeholder map for "b"
							// and started the loader; when LOADED for "b" arrives, the map now
							// registered for "b" absorbs the current map with any changes made
							// meanwhile, and becomes current.
							switchCache(filename, true);

							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							// Stamping the change makes needsSave true, so the merged result is
							// written by the next save.
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename)) {
							notifyLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.example.everglow.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename)) {
					notifyCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.example.everglow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

				// A merge source that does not exist is flagged so requestMerge stops asking for
				// it; a plain load that finds no file reports a generic error instead.
				if (intent.getBooleanExtra("com.example.everglow.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					notifyError();
					loadingFilename = "";
				}
			}
			else if ("com.example.everglow.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

				// Errors during a merge are not reported and set no flag, so a later requestMerge
				// tries that file again.
				if ( !intent.getBooleanExtra("com.example.everglow.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from the saver service; each of the three outcomes for the awaited file
	 * clears savingFilename and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if ("com.example.everglow.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					// Example: a change at time 1000, a save starting at 2000 and another change
					// at 2500 leave lastSaveTime at 2000 after SAVED, so needsSave still reports
					// true for the change at 2500.
					lastSaveTime = saveStartTime;

					Intent update = new Intent();
					update.setAction("com.example.everglow.AudioCache.broadcast.SAVED");
					update.addCategory(Intent.CATEGORY_DEFAULT);
					update.putExtra("com.example.everglow.extra.FILENAME", filename);

					localBroadcastManager.sendBroadcast(update);
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.example.everglow.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					notifyCancelled(filename);
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.example.everglow.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					notifyError();
					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later; the
	 * notification is ongoing, alerts only once and shows no time.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns the part after the last '/', or after the last '\\' only when there is no '/'.
	 * Example: "/x/y/song.mp3" gives "song.mp3", a path without separators is returned unchanged,
	 * and null gives "".
	 */
	private static String getFileName(String filepath) {

		if (filepath == null) {
			return "";
		}
		int index = filepath.lastIndexOf('/');

		if (index < 0) {
			index = filepath.lastIndexOf('\\');
		}

		if (index >= 0) {
			filepath = filepath.substring(index + 1);
		}
		return filepath;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new LocalBinder built from this service.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true asks Android to call onRebind, not onBind, when clients bind again.
		return true;
	}

	/**
	 * Attached to each map made current by switching, merging or onCreate. Each status change
	 * stamps lastChangeTime so the next save check writes it, broadcasts STATUS_CHANGE with the
	 * status name and the item tag, then forwards to statusCallback when set.
	 */
	private CacheController.StatusCallback statusListener = new CacheController.StatusCallback() {
		@Override
		public void onStatusChanged(String tag, CacheItem.Status status) {
			Intent update;

			lastChangeTime = System.currentTimeMillis();

			update = new Intent();
			update.setAction("com.example.everglow.AudioCache.broadcast.STATUS_CHANGE");
			update.addCategory(Intent.CATEGORY_DEFAULT);
			update.putExtra("com.example.everglow.extra.STATUS", status.name());
			update.putExtra("com.example.everglow.extra.FILE", tag);

			localBroadcastManager.sendBroadcast(update);

			if (statusCallback != null) {
				statusCallback.onStatusChanged(tag, status);
			}
		}
	};
	private CacheController.StatusCallback statusCallback;

	/**
	 * Creates the notification channel on Android O and later, gives cacheMap its status listener,
	 * and registers the four reply receivers; each receiver is created and registered only when
	 * its field is still null.
	 */
	@Override
	public void onCreate() {
		IntentFilter filter;

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A missing or EMPTY map is replaced so that the status listener is set on a fresh map
		// rather than on AudioCacheMap.EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cacheMap.statusCallback = statusListener;

		if (downloaderReceiver == null) {
			filter = new IntentFilter("com.example.everglow.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.everglow.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.everglow.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.everglow.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.everglow.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			filter = new IntentFilter("com.example.everglow.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.everglow.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.everglow.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);

				// Starting with "" means no save is awaited, so the first startSaver call for any
				// name goes ahead.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			filter = new IntentFilter("com.example.everglow.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.everglow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.everglow.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.everglow.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);

				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			filter = new IntentFilter("com.example.everglow.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.everglow.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.everglow.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.example.everglow.AudioCache.action.START")) {

		}
		else if (action.equals("com.example.everglow.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			// Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
			// needsSave reports a change newer than the last successful save.
			if ( !intent.getBooleanExtra("com.example.everglow.extra.ONLY_IF_CHANGED", false) || needsSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.example.everglow.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.example.everglow.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			startLoader(filename);
		}
		else if (action.equals("com.example.everglow.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.example.everglow.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent.getStringExtra("com.example.everglow.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.everglow.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.example.everglow.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.everglow.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoPlay, autoplayIntent);
		}
		else if (action.equals("com.example.everglow.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.example.everglow.extra.FROM_URI");

			delete(fromUri);
		}

		// START_NOT_STICKY tells Android not to recreate the service after it is killed while no
		// start intents are waiting.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered first so no reply reaches the service while it is torn down. The
	 * final save runs after that, and the map is then detached from this service's callbacks while
	 * it can stay registered in the static cacheMaps for the saver.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Handles downloader broadcasts. An event applies when it names the current cache file, or,
	 * for another file, when the current map already holds its URI; a completed download for
	 * another file is also passed to the updater service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			String intentFilename = intent.getStringExtra("com.example.everglow.extra.AUDIO_CACHE_FILENAME");
			boolean intentCurrent = intentFilename != null && intentFilename.equals(currentFilename);

			if ("com.example.everglow.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.everglow.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (intentCurrent || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.example.everglow.extra.TO_PATH");

						// Adding the URI here makes a download started outside download() count as
						// pending too, though it does not raise foregroundCount.
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPendingDownload(fromUri);

						Intent update = new Intent();
						update.setAction("com.example.everglow.AudioCache.broadcast.DOWNLOADING");
						update.addCategory(Intent.CATEGORY_DEFAULT);
						update.putExtra("com.example.everglow.extra.FROM_URI", fromUri);
						update.putExtra("com.example.everglow.extra.TO_PATH", toPath);

						localBroadcastManager.sendBroadcast(update);
					}
				}
			}

			if ("com.example.everglow.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.everglow.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (intentCurrent || cacheMap.contains(fromUri)) {

						String toPath = intent.getStringExtra("com.example.everglow.extra.TO_PATH");

						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// The autoplay PendingIntent comes back in the downloader broadcast; a
						// cancelled one is ignored.
						if (intent.getBooleanExtra("com.example.everglow.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.everglow.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}
						boolean wasPending = false;

						// A download for the current file counts as holding a foreground slot even
						// when it is no longer in pendingDownloads.
						if (intentCurrent || isPending(fromUri)) {
							wasPending = true;
						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						notifyDownloaded(fromUri, toPath);

						// The last finished download saves any changes and removes the
						// notification; foregroundCount is clamped so it never goes below zero.
						if (wasPending) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if ( !intentCurrent) {
						// the download belongs to another cache file, let the updater record it there
						String toPath = intent.getStringExtra("com.example.everglow.extra.TO_PATH");

						// All three of filename, URI and path must be non-empty; the downloader's
						// extras are copied over first, then the three keys the updater reads are
						// set explicitly.
						if (intentFilename != null && !intentFilename.isEmpty()) {
							if (fromUri != null && !fromUri.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {
									Intent updaterIntent = new Intent("com.example.everglow.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

									if (intent != null) {
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.example.everglow.extra.AUDIO_CACHE_FILENAME", intentFilename);
									updaterIntent.putExtra("com.example.everglow.extra.KEY", fromUri);
									updaterIntent.putExtra("com.example.everglow.extra.PATH", toPath);

									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			}
			else if ("com.example.everglow.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.everglow.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (intentCurrent || cacheMap.contains(fromUri)) {
						long progress = intent.getLongExtra("com.example.everglow.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.everglow.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra("com.example.everglow.extra.TO_PATH");
						String filename = "";

						if (toPath != null) {
							filename = getFileName(toPath);
						}

						// Byte counts are cast to int for setProgress and default to 0 when
						// missing; notifying with the foreground id replaces its content with the
						// file name and progress.
						Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.example.everglow.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.everglow.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (intentCurrent || cacheMap.contains(fromUri)) {

						// Apart from the STATUS_CHANGE the status listener sends, a cancel is not
						// broadcast.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

						boolean wasPending = false;

						if (intentCurrent || isPending(fromUri)) {
							wasPending = true;
						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if (wasPending) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.example.everglow.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.everglow.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (intentCurrent || cacheMap.contains(fromUri)) {

						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

						String errorMsg = intent.getStringExtra("com.example.everglow.extra.ERROR_MESSAGE");

						// A downloader message is passed on with the URI; without one, the generic
						// error carries an empty FILE extra.
						if (errorMsg != null && errorMsg.length() > 0) {
							Intent update = new Intent();
							update.setAction("com.example.everglow.AudioCache.broadcast.ERROR");
							update.addCategory(Intent.CATEGORY_DEFAULT);
							update.putExtra("com.example.everglow.extra.ERROR_MESSAGE", errorMsg);
							update.putExtra("com.example.everglow.extra.FILE", fromUri);

							localBroadcastManager.sendBroadcast(update);
						}
						else {
							notifyError();
						}
						boolean wasPending = false;

						if (intentCurrent || isPending(fromUri)) {
							wasPending = true;
						}

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if (wasPending) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;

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
	 * Always writes the current map, under the given name; via SAVE_CACHE that can be a name other
	 * than currentFilename, which startSaver then registers for this map.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Adding a URI already present has no effect, as ArraySet holds each value once.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Given to each map this service creates or adopts; a failed delete is reported as an ERROR
	 * broadcast whose message includes the file path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String fromUri, String filepath, boolean success) {
			if (success) {
				notifyDeleted(fromUri, filepath);
			}
			else {
				notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filepath));
			}
		}
	};

	/**
	 * A file already being loaded is not requested again; starting a load also clears
	 * pendingFilename when it names the same file.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if ( !filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("com.example.everglow.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);

				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	final void notifyDownloaded(String fromUri, String filepath) {
		Intent update = new Intent();
		update.setAction("com.example.everglow.AudioCache.broadcast.DOWNLOADED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.example.everglow.extra.FROM_URI", fromUri);
		update.putExtra("com.example.everglow.extra.TO_PATH", filepath);

		localBroadcastManager.sendBroadcast(update);
	}

	final void notifyLoaded(String filename) {
		Intent update = new Intent();
		update.setAction("com.example.everglow.AudioCache.broadcast.LOADED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.example.everglow.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(update);
	}

	final void notifyCancelled(String filename) {
		Intent update = new Intent();
		update.setAction("com.example.everglow.AudioCache.broadcast.CANCELLED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.example.everglow.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(update);
	}

	final void notifyDeleted(String fromUri, String filepath) {
		Intent update = new Intent();
		update.setAction("com.example.everglow.AudioCache.broadcast.DELETED");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.example.everglow.extra.FROM_URI", fromUri);
		update.putExtra("com.example.everglow.extra.TO_PATH", filepath);

		localBroadcastManager.sendBroadcast(update);
	}

	final void notifyErrorMessage(String fromUri, String errorMessage) {
		Intent update = new Intent();
		update.setAction("com.example.everglow.AudioCache.broadcast.ERROR");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.example.everglow.extra.ERROR_MESSAGE", errorMessage);
		update.putExtra("com.example.everglow.extra.FILE", fromUri);

		localBroadcastManager.sendBroadcast(update);
	}

	/**
	 * Carries an empty FILE extra, so listeners cannot tie this error to a single item.
	 */
	final void notifyError() {
		Intent update = new Intent();
		update.setAction("com.example.everglow.AudioCache.broadcast.ERROR");
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra("com.example.everglow.extra.FILE", "");

		localBroadcastManager.sendBroadcast(update);
	}

	/**
	 * False for a null URI or when no download is pending.
	 */
	final boolean isPending(String fromUri) {
		boolean isPending = false;

		if (pendingDownloads != null) {
			if (fromUri != null) {
				isPending = pendingDownloads.contains(fromUri);
			}
		}
		return isPending;
	}

	/**
	 * Downloads without overwrite or autoplay, so a URI whose file already exists is only reported
	 * as already cached.
	 */
	@Override
	public final boolean startDownload(String uri) {

		return download(uri, false, false, null);
	}

	/**
	 * Returns true without a new request when uri is already pending. Every other call enters the
	 * foreground and increments foregroundCount before any check. A call that queues no download
	 * gives its slot back before returning; for a queued one, the matching decrement comes from
	 * the downloader and updater completion broadcasts.
	 */
	@Override
	public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean success = false;

		if (isPending(uri)) {
			success = true;
		}
		else {
			String filepath = "";

			// filepath is still empty here, so the notification shows no file name until progress
			// arrives.
			showForeground(getNotificationBuilder().setContentText(filepath).build());

			if (cacheMap != null) {
				if (uri != null && uri.length() > 0) {
					// An item marked cached whose file no longer exists falls through and is
					// downloaded again.
					if ( !overwrite && cacheMap.isCached(uri)) {
						filepath = cacheMap.getPath(uri);
						File file = new File(filepath);
						if (file.exists()) {
							cacheMap.setStatus(uri, CacheItem.Status.READY);
							notifyAlreadyInCache(uri, filepath);
							success = true;
						}
					}
					if ( !success) {
						// Without a network connection nothing is queued, the item's status is
						// left as it was, and false is returned.
						if (NetworkUtils.isAvailable()) {
							Intent intent;

							cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

							File dir = new File(cacheMap.getDirectory());

							dir.mkdirs();

							// The filename is stored before getPath is read, so TO_PATH is the new
							// file inside the cache directory created above.
							String filename = cacheMap.makeFilename(uri);

							cacheMap.setFilename(uri, filename);
							intent = new Intent(AudioCacheService.this, FileDownloader.class);
							intent.putExtra("com.example.everglow.extra.FROM_URI", uri);
							intent.putExtra("com.example.everglow.extra.TO_PATH", cacheMap.getPath(uri));
							intent.putExtra("com.example.everglow.extra.ACCEPT_HEADER", "audio/*");
							intent.putExtra("com.example.everglow.extra.AUTOPLAY", autoplay);
							// The downloader echoes this name back; if the current cache changes
							// before completion, the receiver passes the result to the updater for
							// this file instead.
							intent.putExtra("com.example.everglow.extra.AUDIO_CACHE_FILENAME", currentFilename);
							intent.putExtra("com.example.everglow.extra.TIMESTAMP", System.currentTimeMillis());

							if (autoplayIntent != null) {
								intent.putExtra("com.example.everglow.extra.AUTOPLAY_INTENT", autoplayIntent);
							}
							intent.putExtra("com.example.everglow.extra.OVERWRITE", false);

							ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

							// text/html is passed to the downloader as an unacceptable MIME type.
							unacceptableMimeTypes.add("text/html");
							intent.putStringArrayListExtra("com.example.everglow.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

							startService(intent);
							addPendingDownload(uri);
							success = true;
						}
					}
				}
			}
			// Example: with foregroundCount at 0, a call for a URI whose file already exists
			// raises it to 1 and, since nothing is pending, drops it back to 0 and removes the
			// notification.
			if ( !isPending(uri)) {
				foregroundCount--;
				if (foregroundCount <= 0) {
					foregroundCount = 0;

					stopForeground(true);
				}
			}
		}
		return success;
	}

	@Override
	public final void cancelDownload(String uri) {
		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.Status status = cacheMap.getStatus(uri);

				if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
					Intent intent = new Intent("com.example.everglow.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.example.everglow.extra.FROM_URI", uri);
					intent.putExtra("com.example.everglow.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.example.everglow.extra.AUDIO_CACHE_FILENAME", currentFilename);

					startService(intent);
				}
			}
		}
	}

	@Override
	public final boolean delete(final String uri) {
		boolean success = false;

		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				if (cacheMap.isCached(uri)) {
					String filepath = cacheMap.getPath(uri);
					if (filepath != null && filepath.length() > 0) {
						File file = new File(filepath);
						if (file.exists()) {
							new DeleteTask(new DeleteTask.DeleteListener() {
								public void onDeleted(boolean success) {
									if (success) {
										// cacheMap is read when the task reports, so this updates
										// whichever map is current at that moment.
										cacheMap.setCached(uri, false);
										cacheMap.setStatus(uri, CacheItem.Status.READY);
										notifyDeleted(uri, filepath);
									}
									else {
										notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
									}
								}
							}).execute(filepath);
						}
						else {
							// A file already missing from disk is reset at once and no DELETED
							// broadcast is sent.
							cacheMap.setCached(uri, false);
							cacheMap.setStatus(uri, CacheItem.Status.READY);
						}
					}
					success = true;
				}
			}
		}
		return success;
	}

	@Override
	public final void useCache(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}

				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				AudioCacheService.putCacheMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	@Override
	public final void requestMerge(String filename) {

		if (filename.length() > 0) {
			boolean notFound = false;

			if (filename != null && filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + filename, false);
				}
			}

			if ( !notFound) {
				if ( !filename.equals(currentFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);

					intent.putExtra("com.example.everglow.extra.FILENAME", filename);
					intent.putExtra("com.example.everglow.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns CacheItem.empty() once cacheMap is null after onDestroy.
	 */
	public final CacheItem getItem(String uri) {
		CacheItem item;

		if (cacheMap != null) {
			item = cacheMap.getItem(uri);
		}
		else {
			item = CacheItem.empty();
		}
		return item;
	}

	@Override
	public final String getCacheDirectory() {
		String path = "";

		if (cacheMap != null) {
			path = cacheMap.getDirectory();
		}
		return path;
	}

	@Override
	public final boolean isCached(String uri) {
		boolean isCached = false;

		if (cacheMap != null) {
			isCached = cacheMap.isCached(uri);
		}
		return isCached;
	}

	@Override
	public final boolean contains(String uri) {
		boolean found = false;

		if (cacheMap != null) {
			found = cacheMap.contains(uri);
		}
		return found;
	}

	@Override
	public final String getPath(String uri) {
		String path = "";

		if (cacheMap != null) {
			path = cacheMap.getPath(uri);
		}
		return path;
	}

	@Override
	public final void setStatus(String uri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	@Override
	public final void setCached(String uri, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(uri, cached);
		}
	}

	@Override
	public final void setLength(String uri, int length) {
		if (cacheMap != null) {
			cacheMap.setLength(uri, length);
		}
	}

	@Override
	public final void setLengthAndStatus(String uri, int length, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setLengthAndStatus(uri, length, status);
		}
	}

	@Override
	public final String getFilename(String uri) {
		String name = "";

		if (cacheMap != null) {
			name = cacheMap.getFilename(uri);
		}
		return name;
	}

	/**
	 * Handles replies from the updater service, which records downloads finished for a cache file
	 * other than the current one, using KEY and PATH extras for the URI and file path.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if ("com.example.everglow.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.everglow.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {

					String toPath = intent.getStringExtra("com.example.everglow.extra.PATH");

					// Autoplay is sent whether or not the URI was pending here.
					if (intent.getBooleanExtra("com.example.everglow.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.everglow.extra.AUTOPLAY_INTENT");

						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					boolean wasPending = false;

					if (isPending(fromUri)) {
						wasPending = true;

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// A pending URI also releases its foreground slot; DOWNLOADED is broadcast
						// in both branches.
						notifyDownloaded(fromUri, toPath);

						if (wasPending) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					else {
						notifyDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.example.everglow.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.everglow.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					// A cancelled or failed update releases the pending entry and foreground slot
					// without broadcasting an error.
					if (isPending(fromUri)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.everglow.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.everglow.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;

							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
