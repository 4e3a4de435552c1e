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
 * shows the info of a long-tapped one.
 */
public class Audioplayer_1585847601_7e73004ee7 extends AppCompatActivity {

    /** Name of the file the playlist is saved to and loaded from */
    static final String PLAYLIST_FILENAME = "Audioplayer_1585847601_7e73004ee7.playlist";

    /** How long the track info may take before the loading dialog gives up */
    private static final long TRACK_INFO_TIMEOUT_MILLISECS = 10000;

    /** Message kept from the stream info loader, shown when no stream came back */
    String errorMessage;

    /** Fields of the info dialog (dialog 2) */
    String title, artist, album, genre, year, path;

    /** Set when the info dialog is ready to be shown */
    boolean infoReady;

    private String infoText;
    private List<AudioItem> tracks;
    private ListView trackList;
    private final Handler handler = new Handler();
    private final Runnable trackInfoTimeout = new Audioplayer_1585847601_7e73004ee7$19(this);

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1585847601_7e73004ee7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1585847601_7e73004ee7_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        trackList = (ListView) findViewById(R.id.tracks);
        trackList.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            return true;
        });

        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(Audioplayer_1585847601_7e73004ee7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1585847601_7e73004ee7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1585847601_7e73004ee7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585847601_7e73004ee7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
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
            return new AlertDialog.Builder(this).setTitle(title).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * No playlist is saved yet: makes a header playlist current and has the manager expand it
     * with the tracks of the resources, saving it after.
     */
    private void expandPlaylist() {
        Audioplayer_1585847601_7e73004ee7_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                getString(R.string.audioplayer_7e73004ee7_playlist_id),
                getString(R.string.audioplayer_7e73004ee7_playlist_title)).build());
        final Intent intent = new Intent(Audioplayer_1585847601_7e73004ee7_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1585847601_7e73004ee7_PlaylistManager.class);
        intent.putExtra(Audioplayer_1585847601_7e73004ee7_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_7e73004ee7_files);
        intent.putExtra(Audioplayer_1585847601_7e73004ee7_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_7e73004ee7_titles);
        intent.putExtra(Audioplayer_1585847601_7e73004ee7_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_7e73004ee7_descriptions);
        intent.putExtra(Audioplayer_1585847601_7e73004ee7_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_7e73004ee7_track_types);
        intent.putExtra(Audioplayer_1585847601_7e73004ee7_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1585847601_7e73004ee7_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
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
     * Resolves the track's url; the result goes to access$3200.
     */
    private void play(AudioItem item) {
        StreamInfoLoader.load(this, item.path, new Audioplayer_1585847601_7e73004ee7$16(this, item));
    }

    /**
     * Shows the loading dialog, then the info dialog: title and location for a stream, the
     * tags of a file. The toast of $19 shows when the tags can't be read in time.
     */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        if ("file".equals(item.type)) {
            readTags(item, new Audioplayer_1585847601_7e73004ee7$17(this, item));
        } else {
            handler.post(new Audioplayer_1585847601_7e73004ee7$18(this, item));
        }
    }

    /**
     * Reads artist, album and genre of the file on a worker thread and hands them (null when it
     * has none) to the callback on the main thread; when they can't be read, $19 runs at once.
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
    static void access$3200(Audioplayer_1585847601_7e73004ee7 player, AudioItem item, StreamInfo info) {
        if (info == null) {
            Toast.makeText(player, player.errorMessage, Toast.LENGTH_LONG).show();
        } else {
            player.startService(AudioService.newPlayIntent(player, info.url, item.path));
        }
    }

    /**
     * Composes the text of the info dialog from the info fields; empty fields are left out.
     */
    static void access$4700(Audioplayer_1585847601_7e73004ee7 player) {
        final List<String> lines = new ArrayList<>();
        addInfo(player, lines, R.string.track_info_artist, player.artist);
        addInfo(player, lines, R.string.track_info_album, player.album);
        addInfo(player, lines, R.string.track_info_genre, player.genre);
        addInfo(player, lines, R.string.track_info_year, player.year);
        addInfo(player, lines, R.string.track_info_path, player.path);
        player.infoText = TextUtils.join("\n", lines);
    }

    private static void addInfo(Context context, List<String> lines, int formatResId, String value) {
        if (!TextUtils.isEmpty(value)) {
            lines.add(context.getString(formatResId, value));
        }
    }

    /**
     * Cancels the pending track info timeout ($19).
     */
    static void access$4900(Audioplayer_1585847601_7e73004ee7 player) {
        player.handler.removeCallbacks(player.trackInfoTimeout);
    }

    /**
     * Removes the info dialog, so the next showDialog(2) builds it with the new text.
     */
    static void access$5100(Audioplayer_1585847601_7e73004ee7 player) {
        player.removeDialog(2);
    }
}
