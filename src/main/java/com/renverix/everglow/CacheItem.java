package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
    static CacheItem empty() { return new CacheItem(); }
}
