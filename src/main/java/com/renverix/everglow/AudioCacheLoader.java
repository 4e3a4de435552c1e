package com.renverix.everglow;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cache map file (FILENAME, in the app's files) into a new map and
 * registers it with AudioCacheService.putCacheMap. It replies LOADED, FILE_NOT_FOUND or ERROR,
 * each with FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.example.everglow.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.example.everglow.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;

		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.read(this, filename);
			AudioCacheService.putCacheMap(filename, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			result = "ERROR";
		}

		Intent update = new Intent("com.example.everglow.AudioCacheLoader.broadcast." + result);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra(EXTRA_FILENAME, filename);
		update.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
	}
}
