package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
public class Playlist {
    public String id, title, description, imageUrl, author, link;
    public List<AudioItem> tracks = new ArrayList<>();
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }
        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long timestamp;
        public PlaylistLoader() {}
        public PlaylistLoader(Playlist playlist) {}
        public void readFile(Context context, String filename) throws IOException {}
        public void writeFile(Context context, String filename) throws IOException {}
        public Playlist createPlaylist(Context context) { return null; }
        public boolean isCancelled() { return false; }
        public boolean hasFailed() { return false; }
        public boolean isReading() { return false; }
        public boolean isWriting() { return false; }
    }
    public static class PlaylistBuilder {
        public String description, imageUrl, author, link;
        public PlaylistBuilder(String id, String title) {}
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return null; }
        public void cancel() {}
        public boolean isCancelled() { return false; }
        public boolean isRunning() { return false; }
        public boolean isPending() { return false; }
    }
}
