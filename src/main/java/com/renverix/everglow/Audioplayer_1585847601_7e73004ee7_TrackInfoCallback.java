/*
 * Receives track metadata for one AudioItem and copies its title and path, plus artist, album and
 * genre (blank when no info arrived), into the outer player's fields. It then builds the info
 * text, marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.renverix.everglow;

final class Audioplayer_1585847601_7e73004ee7_TrackInfoCallback
	implements TrackInfoCallback
{
	final Audioplayer_1585847601_7e73004ee7 outer;
	final AudioItem trackItem;

	Audioplayer_1585847601_7e73004ee7_TrackInfoCallback(
		Audioplayer_1585847601_7e73004ee7 audioplayer,
		AudioItem audioitem)
	{
		this.outer = audioplayer;
		this.trackItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1585847601_7e73004ee7.cancelTrackInfoTimeout(this.outer);
		this.outer.title = trackItem.title;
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
		// Year is cleared in both cases.
		this.outer.year = "";
		this.outer.path = trackItem.path;
		Audioplayer_1585847601_7e73004ee7.composeInfoText(this.outer);
		this.outer.infoReady = true;
		Audioplayer_1585847601_7e73004ee7.removeInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
