package com.renverix.everglow;

final class Audioplayer_1585847601_7e73004ee7$17
	implements TrackInfoCallback
{
	final Audioplayer_1585847601_7e73004ee7 outer;
	final AudioItem val$trackItem;

	Audioplayer_1585847601_7e73004ee7$17(
		Audioplayer_1585847601_7e73004ee7 audioplayer,
		AudioItem audioitem)
	{
		this.outer = audioplayer;
		this.val$trackItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the info fields are filled.
		outer.removeDialog(3);
		Audioplayer_1585847601_7e73004ee7.access$4900(this.outer);
		this.outer.title = val$trackItem.title;
		if (trackInfo != null)
		{
			this.outer.artist = trackInfo.artist;
			this.outer.album = trackInfo.album;
			this.outer.genre = trackInfo.genre;
		}
		else
		{
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.genre = "";
		}
		this.outer.year = "";
		this.outer.path = val$trackItem.path;
		Audioplayer_1585847601_7e73004ee7.access$4700(this.outer);
		// infoReady is set only after every field is filled, just before dialog 2 is shown.
		this.outer.infoReady = true;
		Audioplayer_1585847601_7e73004ee7.access$5100(this.outer);
		this.outer.showDialog(2);
	}
}
