/*
 * Runs when track info is late: it closes loading dialog 3 and shows a long toast saying the info
 * could not be got.
 */
package com.renverix.everglow;

import android.widget.Toast;

final class Audioplayer_1585846613_ab225aee83_TrackInfoTimeout implements Runnable {

    final Audioplayer_1585846613_ab225aee83 player;

    Audioplayer_1585846613_ab225aee83_TrackInfoTimeout(final Audioplayer_1585846613_ab225aee83 audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        // dialog 3: track info loading
        player.removeDialog(3);
        // The player serves as the Context of the toast.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
