package com.renverix.everglow;

import android.app.Activity;
import android.content.Intent;

/**
 * Intents for sharing the app.
 */
public final class ShareIntents {
    /**
     * A chooser over ACTION_SEND with the app's share text.
     */
    static Intent create(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
    }
}
