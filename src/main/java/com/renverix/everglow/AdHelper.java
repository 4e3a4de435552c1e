package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public final class AdHelper {
    static void showContentAd(android.app.Activity activity, android.widget.LinearLayout layout) {}
    static void refresh() {}
}
