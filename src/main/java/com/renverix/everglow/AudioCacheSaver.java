package com.renverix.everglow;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the cache map registered under FILENAME
 * (AudioCacheService.getCacheMap) to that file in the app's files. It replies SAVED or ERROR with
 * FILENAME. Started with startForegroundService, so each start enters the foreground.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.example.everglow.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache's helper services show in the foreground, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download).build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";

		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			}
			catch (IOException e) {
			}
		}

		Intent update = new Intent("com.example.everglow.AudioCacheSaver.broadcast." + result);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra(EXTRA_FILENAME, filename);

		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
	}
}
