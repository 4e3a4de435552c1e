package com.renverix.everglow;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size queries.
 */
public final class ScreenUtils {
    /**
     * True for large and extra large screens.
     */
    static boolean isLargeScreen(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Screen width in dp.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
