package com.renverix.everglow;

/**
 * Shows the info dialog with only title and description when track info is not loaded.
 */
final class Audioplayer_1585846613_ab225aee83$18 implements Runnable {

    final AudioItem audioItem;
    final /* synthetic */ Audioplayer_1585846613_ab225aee83 this$0;

    Audioplayer_1585846613_ab225aee83$18(final Audioplayer_1585846613_ab225aee83 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // dialog 3: track info loading
        this$0.removeDialog(3);
        Audioplayer_1585846613_ab225aee83.access$4900(this$0);
        // Unlike the track-info callback, access$5100 runs here before the fields are filled.
        Audioplayer_1585846613_ab225aee83.access$5100(this$0);
        this$0.infoTitle = audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = audioItem.description;
        Audioplayer_1585846613_ab225aee83.access$4700(this$0);
        this$0.showInfo = true;
        // dialog 2: info
        this$0.showDialog(2);
    }

}
