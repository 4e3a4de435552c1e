package com.renverix.everglow;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Options menu actions shared by the app's screens.
 */
public final class MenuHandler {
    /**
     * Home/up finishes the activity. Returns true when the item was handled.
     */
    static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
