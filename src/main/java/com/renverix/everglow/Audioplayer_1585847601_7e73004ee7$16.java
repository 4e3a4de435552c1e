package com.renverix.everglow;

final class Audioplayer_1585847601_7e73004ee7$16
	implements StreamInfoLoader.ResultListener
{
	final Audioplayer_1585847601_7e73004ee7 outer;
	final AudioItem val$trackItem;

	Audioplayer_1585847601_7e73004ee7$16(
		Audioplayer_1585847601_7e73004ee7 audioplayer,
		AudioItem audioitem)
	{
		this.outer = audioplayer;
		this.val$trackItem = audioitem;
	}

	@Override
	public final void onResult(StreamInfo loadedresult)
	{
		Audioplayer_1585847601_7e73004ee7.access$3200(this.outer, val$trackItem, loadedresult);
	}

	@Override
	public final void onMessage(String error, int errorType)
	{
		// Only error types -3 and -1 store the message. Other error types are ignored.
		if (errorType == -3 || errorType == -1)
			this.outer.errorMessage = error;
	}
}
