/*
 * Relays the stream info loader's answers for one track back to the player: onResult hands the
 * stream and that track to playResolvedStream, and onMessage may store an error that
 * playResolvedStream later passes to playStream.
 */
package com.renverix.everglow;

final class Audioplayer_1585847601_7e73004ee7_StreamInfoListener
	implements StreamInfoLoader.ResultListener
{
	final Audioplayer_1585847601_7e73004ee7 outer;
	final AudioItem trackItem;

	Audioplayer_1585847601_7e73004ee7_StreamInfoListener(
		Audioplayer_1585847601_7e73004ee7 audioplayer,
		AudioItem audioitem)
	{
		this.outer = audioplayer;
		this.trackItem = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		Audioplayer_1585847601_7e73004ee7.playResolvedStream(this.outer, trackItem, streamInfo);
	}

	@Override
	public final void onMessage(String error, int errorType)
	{
		// Only error types -3 and -1 store the message. Other error types are ignored.
		if (errorType == -3 || errorType == -1)
			this.outer.errorMessage = error;
	}
}
