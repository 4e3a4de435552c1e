package com.renverix.everglow;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to the file TO_PATH over HTTP, one request at a time. It
 * broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED (with the
 * request's AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or ERROR, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. A content type listed in UNACCEPTABLE_MIME_TYPES is refused with an
 * ERROR_MESSAGE. The CANCEL action is seen in onStartCommand, so it reaches a running download.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.example.everglow.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.example.everglow.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.example.everglow.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.example.everglow.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.everglow.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = "com.example.everglow.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.example.everglow.extra.AUTOPLAY_INTENT";

	// bytes downloaded between two PROGRESS broadcasts
	private static final int PROGRESS_STEP = 64 * 1024;

	/**
	 * Uris cancelled but not yet stopped. A CANCEL request, queued behind the downloads it may
	 * stop, removes its uri when it is handled.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		if (cancelled.remove(fromUri)) {
			send(update("CANCELLED", intent));
			return;
		}
		send(update("DOWNLOADING", intent));

		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.example.everglow.extra.ACCEPT_HEADER"));

			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.everglow.extra.UNACCEPTABLE_MIME_TYPES");

			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
				Intent error = update("ERROR", intent);
				error.putExtra("com.example.everglow.extra.ERROR_MESSAGE", getString(R.string.unacceptable_content_type, contentType));
				send(error);
				return;
			}
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);

			try {
				byte[] buffer = new byte[8192];
				long progress = 0, reported = 0;
				int count;

				while ((count = in.read(buffer)) > 0) {
					if (cancelled.remove(fromUri)) {
						out.close();
						file.delete();
						send(update("CANCELLED", intent));
						return;
					}
					out.write(buffer, 0, count);
					progress += count;

					if (reported == 0 || progress - reported >= PROGRESS_STEP) {
						reported = progress;

						Intent update = update("PROGRESS", intent);
						update.putExtra("com.example.everglow.extra.PROGRESS_BYTES", progress);
						update.putExtra("com.example.everglow.extra.TOTAL_BYTES", total);
						send(update);
					}
				}
			}
			finally {
				in.close();
				out.close();
			}
			Intent update = update("DOWNLOADED", intent);
			update.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			update.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
			send(update);
		}
		catch (IOException e) {
			file.delete();
			send(update("ERROR", intent));
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A broadcast of FileDownloader.broadcast.result carrying the request's FROM_URI, TO_PATH and
	 * AUDIO_CACHE_FILENAME.
	 */
	private static Intent update(String result, Intent request) {
		Intent update = new Intent(BROADCAST_PREFIX + result);
		update.addCategory(Intent.CATEGORY_DEFAULT);
		update.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		update.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return update;
	}

	private void send(Intent update) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(update);
	}
}
