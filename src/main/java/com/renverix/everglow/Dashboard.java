package com.renverix.everglow;

/**
 * The launcher screen: the menu of players, with the action bar shown and the content ad area.
 */
public class Dashboard extends DashboardActivity {
    @Override
    protected boolean showsContentAd() {
        return true;
    }

    @Override
    protected boolean hidesActionBar() {
        return false;
    }
}
