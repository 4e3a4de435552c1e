/*
 * When run, closes the track-info loading dialog (dialog 3) and tells the user, with a long toast,
 * that the track info could not be got.
 */
package com.renverix.everglow;

import android.widget.Toast;

final class Audioplayer_1585847601_7e73004ee7_TrackInfoTimeout
	implements Runnable
{
	final Audioplayer_1585847601_7e73004ee7 outer;

	Audioplayer_1585847601_7e73004ee7_TrackInfoTimeout(Audioplayer_1585847601_7e73004ee7 audioplayer)
	{
		this.outer = audioplayer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
