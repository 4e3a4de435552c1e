/*
 * Receives the track info for an item and shows it in the info dialog, after closing the loading
 * dialog and cancelling the pending timeout. The title and description always come from the item.
 * Artist, album and genre come from the info when there is any.
 */
package com.renverix.everglow;

final class Audioplayer_1585846613_ab225aee83_TrackInfoCallback implements TrackInfoCallback {

    final AudioItem audioItem;
    final Audioplayer_1585846613_ab225aee83 player;

    Audioplayer_1585846613_ab225aee83_TrackInfoCallback(
            final Audioplayer_1585846613_ab225aee83 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // dialog 3: track info loading
        player.removeDialog(3);

        Audioplayer_1585846613_ab225aee83.cancelTrackInfoTimeout(player);

        player.infoTitle = audioItem.title;
        // A null info still opens the dialog, with blank artist, album and genre.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoDescription = audioItem.description;
        Audioplayer_1585846613_ab225aee83.composeInfoText(player);
        player.showInfo = true;
        // Runs after the text is composed and showInfo is set, unlike in the stream path.
        Audioplayer_1585846613_ab225aee83.removeInfoDialog(player);
        // dialog 2: info
        player.showDialog(2);
    }

}
