package com.renverix.everglow;

/**
 * States of an interstitial ad helper.
 */
public final class InterstitialStatus {
    public static final int UNAVAILABLE = 0;

    private InterstitialStatus() {
    }
}
