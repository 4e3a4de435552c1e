/*
 * Fills the player's info fields from a stream item and opens the info dialog. It closes the
 * loading dialog, cancels the pending timeout and drops the old info dialog. It then takes the
 * title and description from the item, blanks the rest, composes the text and shows dialog 2.
 */
package com.renverix.everglow;

final class Audioplayer_1585846613_ab225aee83_ShowStreamInfo implements Runnable {

    final AudioItem audioItem;
    final Audioplayer_1585846613_ab225aee83 player;

    Audioplayer_1585846613_ab225aee83_ShowStreamInfo(final Audioplayer_1585846613_ab225aee83 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // dialog 3: track info loading
        player.removeDialog(3);
        Audioplayer_1585846613_ab225aee83.cancelTrackInfoTimeout(player);
        // Unlike the track-info callback, removeInfoDialog runs here before the fields are filled.
        Audioplayer_1585846613_ab225aee83.removeInfoDialog(player);
        player.infoTitle = audioItem.title;
        // Artist, album, genre and comment are player fields, so they are blanked here to stop an
        // earlier track's values from reaching the text.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = audioItem.description;
        Audioplayer_1585846613_ab225aee83.composeInfoText(player);
        player.showInfo = true;
        // dialog 2: info
        player.showDialog(2);
    }

}
