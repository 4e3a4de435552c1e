package com.renverix.everglow;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header (id, title, description, image, author, link) and its tracks
 */
public class Playlist {

    public String id, title, description, imageUrl, author, link;

    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files directory. The
     * names are those of XSPF: title, creator, annotation, info, image, identifier and a track
     * list whose tracks have a location, title, annotation and type.
     */
    public static class PlaylistLoader {

        private static final String TITLE = "title";
        private static final String CREATOR = "creator";
        private static final String ANNOTATION = "annotation";
        private static final String INFO = "info";
        private static final String IMAGE = "image";
        private static final String IDENTIFIER = "identifier";
        private static final String TRACK_LIST = "trackList";
        private static final String LOCATION = "location";
        private static final String TYPE = "type";

        /**
         * Set to CANCELLED from another thread to stop a read or write under way
         */
        public enum CancelMode { NONE, CANCELLED }

        public volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * Last-modified time of the file read, in milliseconds
         */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean failed;

        /**
         * Creates a loader to read a playlist file
         */
        public PlaylistLoader() {
        }

        /**
         * Creates a loader to write the given playlist to a file
         *
         * @param playlist Playlist to write
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * This method reads a playlist file; it stops without a playlist when cancelled
         *
         * @param context Context of the files directory
         * @param filename Name of the file
         * @throws IOException The file is missing (FileNotFoundException) or can't be read
         */
        public void readFile(Context context, String filename) throws IOException {
            reading = true;
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                timestamp = context.getFileStreamPath(filename).lastModified();
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist playlist = new Playlist();
                playlist.title = json.optString(TITLE, null);
                playlist.author = json.optString(CREATOR, null);
                playlist.description = json.optString(ANNOTATION, null);
                playlist.link = json.optString(INFO, null);
                playlist.imageUrl = json.optString(IMAGE, null);
                playlist.id = json.optString(IDENTIFIER, null);
                final JSONArray trackList = json.getJSONArray(TRACK_LIST);
                for (int i = 0; i < trackList.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject track = trackList.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString(LOCATION, null),
                            track.optString(TITLE, null), track.optString(ANNOTATION, null),
                            track.optString(TYPE, null)));
                }
                this.playlist = playlist;
            }
            catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            }
            catch (IOException e) {
                failed = true;
                throw e;
            }
            finally {
                reading = false;
            }
        }

        /**
         * This method returns the playlist read by readFile
         *
         * @param context Application context
         * @return The playlist (null if none was read)
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * This method writes the playlist to a file; a cancel stops it without writing
         *
         * @param context Context of the files directory
         * @param filename Name of the file
         * @throws IOException The file can't be written, or the write was cancelled
         */
        public void writeFile(Context context, String filename) throws IOException {
            writing = true;
            try {
                final JSONObject json = new JSONObject();
                json.put(TITLE, playlist.title);
                json.put(CREATOR, playlist.author);
                json.put(ANNOTATION, playlist.description);
                json.put(INFO, playlist.link);
                json.put(IMAGE, playlist.imageUrl);
                json.put(IDENTIFIER, playlist.id);
                final JSONArray trackList = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    if (isCancelled()) {
                        throw new IOException("Cancelled");
                    }
                    final JSONObject track = new JSONObject();
                    track.put(LOCATION, item.path);
                    track.put(TITLE, item.title);
                    track.put(ANNOTATION, item.description);
                    track.put(TYPE, item.type);
                    trackList.put(track);
                }
                json.put(TRACK_LIST, trackList);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            }
            catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            }
            catch (IOException e) {
                failed = true;
                throw e;
            }
            finally {
                writing = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /**
         * @return True if the last read or write threw an exception
         */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }

    /**
     * Builds a playlist from a header and the tracks of parallel arrays. It is pending until
     * addTracks is called, running while it adds, and stops adding when cancelled.
     */
    public static class PlaylistBuilder {

        public String description, imageUrl, author, link;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * This method adds one track for each file
         *
         * @param files Paths or urls of the tracks
         * @param titles Titles of the tracks
         * @param descriptions Descriptions of the tracks
         * @param types Types of the tracks ("stream" or "file")
         * @return This builder
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            finally {
                running = false;
            }
            return this;
        }

        /**
         * This method returns the playlist with the header and the tracks added so far
         *
         * @return The playlist
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }
}
