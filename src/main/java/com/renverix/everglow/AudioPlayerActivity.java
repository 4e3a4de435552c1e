package com.renverix.everglow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Audio player: lists the tracks of its playlist, plays a tapped track through AudioService and
 * shows the info of a long-tapped one. Each player names its playlist manager, its arrays, its
 * info fields and the classes (StreamInfoListener, TrackInfoCallback, ShowStreamInfo and
 * TrackInfoTimeout) that the results go through.
 */
abstract class AudioPlayerActivity extends AppCompatActivity {

    /** How long the track info may take before the loading dialog gives up */
    private static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000;

    /** Text of the info dialog (dialog 2), composed by the player's composeInfoText */
    String infoText;

    private final String loadedBroadcast, notLoadedBroadcast, expandedBroadcast;
    private List<AudioItem> tracks;
    private ListView trackList;
    private final Handler handler = new Handler();
    private final Runnable trackInfoTimeout = newTrackInfoTimeout();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (notLoadedBroadcast.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(getCurrentPlaylist());
            }
        }
    };

    /**
     * @param loadedBroadcast    The manager's PLAYLIST_LOADED broadcast
     * @param notLoadedBroadcast The manager's PLAYLIST_NOT_LOADED broadcast
     * @param expandedBroadcast  The manager's PLAYLIST_EXPANDED broadcast
     */
    AudioPlayerActivity(String loadedBroadcast, String notLoadedBroadcast, String expandedBroadcast) {
        this.loadedBroadcast = loadedBroadcast;
        this.notLoadedBroadcast = notLoadedBroadcast;
        this.expandedBroadcast = expandedBroadcast;
    }

    /** The manager's intent to load the player's playlist file */
    abstract Intent newLoadIntent();

    /** The manager's current playlist */
    abstract Playlist getCurrentPlaylist();

    /**
     * No playlist is saved yet: makes a header playlist current and has the manager expand it
     * with the tracks of the resources, saving it after.
     */
    abstract void expandPlaylist();

    /** Resolves the track's url; the result goes to the player's playResolvedStream (StreamInfoListener). */
    abstract void play(AudioItem item);

    /** Fills the info fields from a file's tags and shows dialog 2 (TrackInfoCallback) */
    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    /** Fills the info fields of a stream and shows dialog 2 (ShowStreamInfo) */
    abstract Runnable newShowStreamInfo(AudioItem item);

    /** Closes dialog 3 with a toast when the tags can't be read (TrackInfoTimeout) */
    abstract Runnable newTrackInfoTimeout();

    /** Title of the info dialog */
    abstract String getInfoTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            return true;
        });

        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(loadedBroadcast);
        filter.addAction(notLoadedBroadcast);
        filter.addAction(expandedBroadcast);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(newLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // dialog 3: track info loading
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        // dialog 2: info
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(getInfoTitle()).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Lists the titles of the playlist's tracks.
     */
    private void showTracks(Playlist playlist) {
        tracks = playlist.tracks;
        final List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Shows the loading dialog, then the info dialog: the info of a stream, the tags of a file.
     * The toast of TrackInfoTimeout shows when the tags can't be read in time.
     */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        if ("file".equals(item.type)) {
            readTags(item, newTrackInfoCallback(item));
        } else {
            handler.post(newShowStreamInfo(item));
        }
    }

    /**
     * Reads artist, album and genre of the file on a worker thread and hands them (null when it
     * has none) to the callback on the main thread; when they can't be read, TrackInfoTimeout runs
     * at once.
     */
    private void readTags(final AudioItem item, final TrackInfoCallback callback) {
        new Thread(() -> {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(item.path, new HashMap<String, String>());
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                final TrackInfo trackInfo = artist == null && album == null && genre == null
                        ? null : new TrackInfo(artist, album, genre);
                handler.post(() -> callback.onTrackInfo(trackInfo));
            } catch (IOException | RuntimeException e) {
                handler.removeCallbacks(trackInfoTimeout);
                handler.post(trackInfoTimeout);
            }
        }).start();
    }

    /**
     * Plays the resolved stream through AudioService, or shows the kept message when the track
     * could not be resolved.
     */
    void playStream(AudioItem item, StreamInfo info, String message) {
        if (info == null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            startService(AudioService.newPlayIntent(this, info.url, item.path));
        }
    }

    /**
     * Adds the formatted value to the info lines; an empty value is left out.
     */
    void addInfo(List<String> lines, int formatResId, String value) {
        if (!TextUtils.isEmpty(value)) {
            lines.add(getString(formatResId, value));
        }
    }

    /**
     * Cancels the pending track info timeout (TrackInfoTimeout).
     */
    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }
}
