package com.renverix.everglow;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers, one per ad network.
 */
public abstract class InterstitialHelperBase {
    /**
     * One of the InterstitialStatus constants.
     */
    protected abstract int getStatus();

    protected abstract boolean isLoading();

    /**
     * Frees what the helper holds; it is not used afterwards.
     */
    protected abstract void release();

    protected abstract boolean isLoaded();

    /**
     * Name of the helper's ad network; "none" unless a subclass names one.
     */
    public String getNetworkName() {
        return "none";
    }

    /**
     * Returns true when an interstitial was shown.
     */
    protected abstract boolean showInterstitial(Activity activity);

    /**
     * Returns true when loading an interstitial started.
     */
    protected abstract boolean loadInterstitial(Activity activity);
}
