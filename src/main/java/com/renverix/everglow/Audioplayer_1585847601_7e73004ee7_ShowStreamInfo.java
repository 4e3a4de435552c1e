/*
 * Shows a stream item's info on this player. It closes loading dialog 3, cancels the pending track
 * info timeout and removes dialog 2. It then sets the title and path from the item, blanks artist,
 * album, genre and year, composes the text, sets infoReady and shows dialog 2 again.
 */
package com.renverix.everglow;

final class Audioplayer_1585847601_7e73004ee7_ShowStreamInfo implements Runnable {
    final Audioplayer_1585847601_7e73004ee7 outer;
	final AudioItem trackItem;

    Audioplayer_1585847601_7e73004ee7_ShowStreamInfo(Audioplayer_1585847601_7e73004ee7 audioplayer, AudioItem audioitem)
    {
        this.outer = audioplayer;
        trackItem = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1585847601_7e73004ee7.cancelTrackInfoTimeout(outer);
        // Here removeInfoDialog runs before the fields are set, not after infoReady.
        Audioplayer_1585847601_7e73004ee7.removeInfoDialog(outer);
        // The title is not part of the composed text, which is built from artist through path; it
        // is read through getInfoTitle.
        outer.title = trackItem.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.year = "";
        outer.path = trackItem.path;
        Audioplayer_1585847601_7e73004ee7.composeInfoText(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
