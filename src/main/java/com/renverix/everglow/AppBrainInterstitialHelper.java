/*
 * Implements the interstitial helper contract under the network name "appbrain" without doing any
 * ad work. Status is always UNAVAILABLE and both loading and loaded report false. Load and show
 * requests return false, and release has nothing to free.
 */
package com.renverix.everglow;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override // com.renverix.everglow.InterstitialHelperBase
    protected final int getStatus() {
        return InterstitialStatus.UNAVAILABLE;
    }

    @Override // com.renverix.everglow.InterstitialHelperBase
    protected final boolean isLoading() {
        return false;
    }

    @Override // com.renverix.everglow.InterstitialHelperBase
    protected final void release() {
    }

    @Override // com.renverix.everglow.InterstitialHelperBase
    protected final boolean isLoaded() {
        return false;
    }

    @Override // com.renverix.everglow.InterstitialHelperBase
    public final String getNetworkName() {
        return "appbrain";
    }

    @Override // com.renverix.everglow.InterstitialHelperBase
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override // com.renverix.everglow.InterstitialHelperBase
    protected final boolean loadInterstitial(Activity activity) {
        return false;
    }
}
