/*
 * Supplies an interstitial helper that never offers an ad. Status is UNAVAILABLE, it reports
 * neither loading nor loaded, load and show requests return false, and release is empty. Unlike
 * the other helpers, it does not override getNetworkName, so that value comes from
 * InterstitialHelperBase.
 */
package com.renverix.everglow;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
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
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override // com.renverix.everglow.InterstitialHelperBase
    protected final boolean loadInterstitial(Activity activity) {
        return false;
    }
}
