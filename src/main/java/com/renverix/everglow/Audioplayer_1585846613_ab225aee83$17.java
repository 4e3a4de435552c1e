package com.renverix.everglow;

/**
 * Fills the player's info fields from the loaded track info and then replaces the loading dialog
 * with the info dialog.
 */
final class Audioplayer_1585846613_ab225aee83$17 implements TrackInfoCallback {

    final AudioItem audioItem;
    final /* synthetic */ Audioplayer_1585846613_ab225aee83 this$0;

    Audioplayer_1585846613_ab225aee83$17(
            final Audioplayer_1585846613_ab225aee83 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // dialog 3: track info loading
        this$0.removeDialog(3);

        Audioplayer_1585846613_ab225aee83.access$4900(this$0);

        this$0.infoTitle = audioItem.title;
        // A null result blanks artist, album and genre, so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment is always cleared, whatever the track info holds.
        this$0.infoComment = "";
        this$0.infoDescription = audioItem.description;
        Audioplayer_1585846613_ab225aee83.access$4700(this$0);
        this$0.showInfo = true;
        Audioplayer_1585846613_ab225aee83.access$5100(this$0);
        // dialog 2: info
        this$0.showDialog(2);
    }

}
