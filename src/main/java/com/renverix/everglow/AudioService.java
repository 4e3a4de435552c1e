package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class AudioService extends android.app.Service {
    static void onPlaylistLoaded(Playlist playlist) {}
    static void onPlaylistExpanded(Playlist playlist) {}
    @Override public android.os.IBinder onBind(android.content.Intent intent) { return null; }
}
