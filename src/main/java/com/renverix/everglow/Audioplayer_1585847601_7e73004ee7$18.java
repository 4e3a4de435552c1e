package com.renverix.everglow;

final class Audioplayer_1585847601_7e73004ee7$18 implements Runnable {
    final Audioplayer_1585847601_7e73004ee7 outer;
	final AudioItem val$trackItem;

    Audioplayer_1585847601_7e73004ee7$18(Audioplayer_1585847601_7e73004ee7 audioplayer, AudioItem audioitem)
    {
        this.outer = audioplayer;
        val$trackItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null track info in the TrackInfoCallback.
        outer.removeDialog(3);
        Audioplayer_1585847601_7e73004ee7.access$4900(outer);
        // Here access$5100 runs before the fields are set, not after infoReady.
        Audioplayer_1585847601_7e73004ee7.access$5100(outer);
        outer.title = val$trackItem.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.year = "";
        outer.path = val$trackItem.path;
        Audioplayer_1585847601_7e73004ee7.access$4700(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
