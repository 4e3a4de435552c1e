package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class AudioCacheUpdater extends android.app.IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }
    @Override protected void onHandleIntent(android.content.Intent intent) {}
}
