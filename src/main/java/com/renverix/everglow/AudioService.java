package com.renverix.everglow;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays one stream at a time with a single MediaPlayer. When a track ends, the next track of the
 * playlist last loaded or expanded follows; after the last one the service stops.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.renverix.everglow.AudioService.action.PLAY";

    /** Path of the playlist track being played, to find the next one */
    static final String EXTRA_TRACK_PATH = "com.renverix.everglow.AudioService.extra.TRACK_PATH";

    /** Set from the playlist managers' worker threads */
    private static volatile Playlist playlist;

    private MediaPlayer mediaPlayer;
    private String trackPath;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Creates an Intent to play a stream
     *
     * @param context   Application context
     * @param url       Url of the stream
     * @param trackPath Path of the playlist track the stream belongs to
     * @return The Intent to play the stream
     */
    static Intent newPlayIntent(Context context, String url, String trackPath) {
        return new Intent(ACTION_PLAY, Uri.parse(url), context, AudioService.class)
                .putExtra(EXTRA_TRACK_PATH, trackPath);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getDataString(), intent.getStringExtra(EXTRA_TRACK_PATH));
        }
        return START_NOT_STICKY;
    }

    private void play(String url, String path) {
        trackPath = path;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            stopSelf();
        }
    }

    /**
     * Plays the track after the one that ended, or stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        final List<AudioItem> tracks = playlist != null ? playlist.tracks : null;
        for (int i = 0; tracks != null && i < tracks.size() - 1; i++) {
            if (tracks.get(i).path.equals(trackPath)) {
                final String next = tracks.get(i + 1).path;
                play(next, next);
                return;
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
