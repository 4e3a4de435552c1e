package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public final class MenuHandler {
    static boolean onOptionsItemSelected(android.app.Activity activity, android.view.MenuItem item) { return false; }
}
