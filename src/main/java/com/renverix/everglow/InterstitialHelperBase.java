package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

import android.app.Activity;
public abstract class InterstitialHelperBase {
    protected abstract int getStatus();
    protected abstract boolean isLoading();
    protected abstract void release();
    protected abstract boolean isLoaded();
    public String getNetworkName() { return ""; }
    protected abstract boolean showInterstitial(Activity activity);
    protected abstract boolean loadInterstitial(Activity activity);
}
