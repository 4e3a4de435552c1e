package com.renverix.everglow;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: no ad network is rebuilt here. The content-ad layout is left empty and hidden, and the
 * interstitial helper it holds never loads or shows an ad.
 */
public final class AdHelper {
    /**
     * The app's ad network; null where the app names none.
     */
    static final String AD_NETWORK = "appbrain";

    /**
     * The one interstitial helper, made anew by refresh.
     */
    static InterstitialHelperBase interstitialHelper = createInterstitialHelper();

    /**
     * No ad is served, so the layout stays empty and is hidden.
     */
    static void showContentAd(Activity activity, LinearLayout layout) {
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /**
     * Releases the interstitial helper and makes a new one.
     */
    static void refresh() {
        interstitialHelper.release();
        interstitialHelper = createInterstitialHelper();
    }

    private static InterstitialHelperBase createInterstitialHelper() {
        if ("appbrain".equals(AD_NETWORK)) {
            return new AppBrainInterstitialHelper();
        }
        return new DisabledInterstitialHelper();
    }
}
