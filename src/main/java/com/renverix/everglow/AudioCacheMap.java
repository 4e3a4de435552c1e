package com.renverix.everglow;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio download cache: uri → CacheItem, in access order and bounded by its size. Adding an
 * item beyond the size evicts the least recently used one and deletes its cached file. The files
 * live in an app directory under the shared Music folder. The map is written and read as JSON.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDelete(String fromUri, String filepath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final String DIRECTORY_NAME = "Everglow";

	CacheController.StatusCallback statusCallback;
	DeleteCallback deleteCallback;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;

		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() > size) {
					evict(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Deletes the cached file of an evicted item; deleteCallback hears the result.
	 */
	private void evict(final String uri, CacheItem item) {
		if (item.cached && item.filename.length() > 0) {
			final String filepath = new File(getDirectory(), item.filename).getAbsolutePath();

			new DeleteTask(new DeleteTask.DeleteListener() {
				public void onDeleted(boolean success) {
					if (deleteCallback != null) {
						deleteCallback.onDelete(uri, filepath, success);
					}
				}
			}).execute(filepath);
		}
	}

	/**
	 * The item for uri, added as READY when the map does not hold it.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);

		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Adds the entries of other whose uri this map does not hold.
	 */
	synchronized void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if ( !items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);

		return item != null && item.cached;
	}

	/**
	 * Sets the status, then tells statusCallback (outside the lock).
	 */
	void setStatus(String uri, CacheItem.Status status) {
		synchronized (this) {
			obtain(uri).status = status;
		}
		if (statusCallback != null) {
			statusCallback.onStatusChanged(uri, status);
		}
	}

	synchronized CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	synchronized void setCached(String uri, boolean cached) {
		obtain(uri).cached = cached;
	}

	synchronized void setLength(String uri, int length) {
		obtain(uri).length = length;
	}

	void setLengthAndStatus(String uri, int length, CacheItem.Status status) {
		setLength(uri, length);
		setStatus(uri, status);
	}

	/**
	 * The full path of the uri's file in the cache directory, "" when it has no filename.
	 */
	synchronized String getPath(String uri) {
		String filename = getFilename(uri);

		return filename.length() > 0 ? new File(getDirectory(), filename).getAbsolutePath() : "";
	}

	synchronized String getFilename(String uri) {
		return getItem(uri).filename;
	}

	synchronized void setFilename(String uri, String filename) {
		obtain(uri).filename = filename;
	}

	/**
	 * The last path segment of uri, numbered ("song-1.mp3") when another uri already uses it.
	 */
	synchronized String makeFilename(String uri) {
		String filename = Uri.parse(uri).getLastPathSegment();
		String base = filename, extension = "";
		int dot = filename.lastIndexOf('.');

		if (dot > 0) {
			base = filename.substring(0, dot);
			extension = filename.substring(dot);
		}
		for (int i = 1; isTaken(filename, uri); i++) {
			filename = base + "-" + i + extension;
		}
		return filename;
	}

	private boolean isTaken(String filename, String uri) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if ( !entry.getKey().equals(uri) && filename.equals(entry.getValue().filename)) {
				return true;
			}
		}
		return false;
	}

	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), DIRECTORY_NAME).getAbsolutePath();
	}

	/**
	 * The item for uri, or an empty one when the map does not hold it.
	 */
	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);

		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Writes the items, least recently used first, as a JSON array to the app's file filename.
	 */
	synchronized void write(Context context, String filename) throws IOException {
		JSONArray array = new JSONArray();

		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();

				array.put(new JSONObject().put("uri", entry.getKey()).put("filename", item.filename).put("length", item.length).put("cached", item.cached));
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Adds the items of a JSON array written by write to the app's file filename; a missing file
	 * throws FileNotFoundException.
	 */
	synchronized void read(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;

		try (InputStream in = context.openFileInput(filename)) {
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		}
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));

			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = CacheItem.empty();

				item.filename = object.getString("filename");
				item.length = object.getInt("length");
				item.cached = object.getBoolean("cached");
				items.put(object.getString("uri"), item);
			}
		}
		catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
