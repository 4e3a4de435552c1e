package com.renverix.everglow;

/**
 * One entry of an AudioCacheMap: the name of the downloaded file in the cache directory, its
 * length, whether the file is cached and the download status.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String filename = "";
	int length;
	boolean cached;
	Status status = Status.READY;

	/**
	 * A fresh item for an uri the map does not hold: nothing cached, status READY.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
