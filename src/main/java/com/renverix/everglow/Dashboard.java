package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public class Dashboard extends DashboardActivity {
    @Override protected boolean showsContentAd() { return true; }
    @Override protected boolean hidesActionBar() { return false; }
}
