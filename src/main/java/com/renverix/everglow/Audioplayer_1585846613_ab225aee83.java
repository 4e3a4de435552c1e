package com.renverix.everglow;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio player: lists the tracks of its playlist, plays a tapped track through AudioService and
 * shows the info of a long-tapped one (title and description for a stream).
 */
public class Audioplayer_1585846613_ab225aee83 extends AudioPlayerActivity {

    /** Name of the file the playlist is saved to and loaded from */
    static final String PLAYLIST_FILENAME = "Audioplayer_1585846613_ab225aee83.playlist";

    /** Message kept from the stream info loader, shown when no stream came back */
    String lastMessage;

    /** Fields of the info dialog (dialog 2) */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;

    /** Set when the info dialog is shown */
    boolean showInfo;

    public Audioplayer_1585846613_ab225aee83() {
        super(Audioplayer_1585846613_ab225aee83_PlaylistManager.ACTION_PLAYLIST_LOADED,
                Audioplayer_1585846613_ab225aee83_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                Audioplayer_1585846613_ab225aee83_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
    }

    @Override
    Intent newLoadIntent() {
        return Audioplayer_1585846613_ab225aee83_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1585846613_ab225aee83_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void expandPlaylist() {
        Audioplayer_1585846613_ab225aee83_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                getString(R.string.audioplayer_ab225aee83_playlist_id),
                getString(R.string.audioplayer_ab225aee83_playlist_title)).build());
        final Intent intent = new Intent(Audioplayer_1585846613_ab225aee83_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1585846613_ab225aee83_PlaylistManager.class);
        intent.putExtra(Audioplayer_1585846613_ab225aee83_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_ab225aee83_files);
        intent.putExtra(Audioplayer_1585846613_ab225aee83_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_ab225aee83_titles);
        intent.putExtra(Audioplayer_1585846613_ab225aee83_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_ab225aee83_descriptions);
        intent.putExtra(Audioplayer_1585846613_ab225aee83_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_ab225aee83_track_types);
        intent.putExtra(Audioplayer_1585846613_ab225aee83_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(Audioplayer_1585846613_ab225aee83_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    @Override
    void play(AudioItem item) {
        StreamInfoLoader.load(this, item.path, new Audioplayer_1585846613_ab225aee83_StreamInfoListener(this, item));
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1585846613_ab225aee83_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newShowStreamInfo(AudioItem item) {
        return new Audioplayer_1585846613_ab225aee83_ShowStreamInfo(this, item);
    }

    @Override
    Runnable newTrackInfoTimeout() {
        return new Audioplayer_1585846613_ab225aee83_TrackInfoTimeout(this);
    }

    @Override
    String getInfoTitle() {
        return infoTitle;
    }

    /**
     * Plays the resolved stream through AudioService, or shows the kept message when the track
     * could not be resolved.
     */
    static void playResolvedStream(Audioplayer_1585846613_ab225aee83 player, AudioItem item, StreamInfo info) {
        player.playStream(item, info, player.lastMessage);
    }

    /**
     * Composes the text of the info dialog from the info fields; empty fields are left out.
     */
    static void composeInfoText(Audioplayer_1585846613_ab225aee83 player) {
        final List<String> lines = new ArrayList<>();
        player.addInfo(lines, R.string.track_info_artist, player.infoArtist);
        player.addInfo(lines, R.string.track_info_album, player.infoAlbum);
        player.addInfo(lines, R.string.track_info_genre, player.infoGenre);
        player.addInfo(lines, R.string.track_info_comment, player.infoComment);
        if (!TextUtils.isEmpty(player.infoDescription)) {
            lines.add(player.infoDescription);
        }
        player.infoText = TextUtils.join("\n", lines);
    }

    /**
     * Cancels the pending track info timeout (TrackInfoTimeout).
     */
    static void cancelTrackInfoTimeout(Audioplayer_1585846613_ab225aee83 player) {
        player.cancelTrackInfoTimeout();
    }

    /**
     * Removes the info dialog, so the next showDialog(2) builds it with the new text.
     */
    static void removeInfoDialog(Audioplayer_1585846613_ab225aee83 player) {
        player.removeDialog(2);
    }
}
