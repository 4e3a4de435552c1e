package com.renverix.everglow;

import android.widget.Toast;

/**
 * Closes the track-info loading dialog and shows a long toast saying the info could not be got.
 */
final class Audioplayer_1585846613_ab225aee83$19 implements Runnable {

    final /* synthetic */ Audioplayer_1585846613_ab225aee83 this$0;

    Audioplayer_1585846613_ab225aee83$19(final Audioplayer_1585846613_ab225aee83 audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        // dialog 3: track info loading
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
