package com.renverix.everglow;

import android.widget.Toast;

final class Audioplayer_1585847601_7e73004ee7$19
	implements Runnable
{
	final Audioplayer_1585847601_7e73004ee7 outer;

	Audioplayer_1585847601_7e73004ee7$19(Audioplayer_1585847601_7e73004ee7 audioplayer)
	{
		this.outer = audioplayer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
