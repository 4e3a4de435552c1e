package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class AudioCacheMap {
    public interface DeleteCallback { void onDelete(String fromUri, String filepath, boolean success); }
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    CacheController.StatusCallback statusCallback;
    DeleteCallback deleteCallback;
    public AudioCacheMap(int size, DeleteCallback deleteCallback) {}
    void merge(AudioCacheMap other) {}
    boolean contains(String uri) { return false; }
    boolean isCached(String uri) { return false; }
    void setStatus(String uri, CacheItem.Status status) {}
    CacheItem.Status getStatus(String uri) { return null; }
    void setCached(String uri, boolean cached) {}
    void setLength(String uri, int length) {}
    void setLengthAndStatus(String uri, int length, CacheItem.Status status) {}
    String getPath(String uri) { return ""; }
    String getFilename(String uri) { return ""; }
    void setFilename(String uri, String filename) {}
    String makeFilename(String uri) { return ""; }
    String getDirectory() { return ""; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
}
