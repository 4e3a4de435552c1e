package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public final class ScreenUtils {
    static boolean isLargeScreen(android.content.Context context) { return false; }
    static int getScreenWidth(android.content.Context context) { return 0; }
}
