/*
 * Operations a client calls on the audio download cache, keyed by uri: start, cancel and delete
 * downloads, look up an entry's file, and set its status, cached flag and length.
 */
package com.renverix.everglow;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio download cache.
 */
public interface CacheController {

    /**
     * The status passed is a CacheItem.Status: READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED
     * or ERROR.
     */
    interface StatusCallback {
        void onStatusChanged(String tag, CacheItem.Status status);
    }

    boolean startDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean delete(String uri);

    void useCache(String filename);

    void requestMerge(String filename);

    String getCacheDirectory();

    boolean isCached(String uri);

    boolean contains(String uri);

    String getPath(String uri);

    String getFilename(String uri);

    void setStatus(String uri, CacheItem.Status status);

    void setCached(String uri, boolean cached);

    void setLength(String uri, int length);

    void setLengthAndStatus(String uri, int length, CacheItem.Status status);
}
