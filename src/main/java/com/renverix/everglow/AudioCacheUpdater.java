package com.renverix.everglow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file other than the current one
 * (SET_DOWNLOADED): KEY is marked cached at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered map, else the file's), which is then saved to that file. It replies SAVED or ERROR
 * with all the extras it got. Started with startForegroundService, so each start enters the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.everglow.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.everglow.extra.KEY");
		String result = "ERROR";

		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);

			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

				try {
					map.read(this, filename);
				}
				catch (FileNotFoundException e) {
					// no file yet: it is written with this one item
				}
			}
			map.setFilename(key, new File(intent.getStringExtra("com.example.everglow.extra.PATH")).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);

			map.write(this, filename);
			result = "SAVED";
		}
		catch (IOException e) {
		}

		Intent update = new Intent("com.example.everglow.AudioCacheUpdater.broadcast." + result);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
	}
}
