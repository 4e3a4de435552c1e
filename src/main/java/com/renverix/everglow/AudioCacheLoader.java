package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class AudioCacheLoader extends android.app.IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }
    @Override protected void onHandleIntent(android.content.Intent intent) {}
}
