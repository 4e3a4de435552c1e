package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class AudioCacheSaver extends android.app.IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }
    @Override protected void onHandleIntent(android.content.Intent intent) {}
}
