/*
 * Abstract base for dashboard screens whose subclasses choose, through two hooks, whether to hide
 * the action bar and whether to show a content ad. On creation it either hides the bar or finds
 * this activity's position in the menu by matching its class name. The options menu gains a share
 * action; other items go to MenuHandler first and then to the superclass.
 */
package com.renverix.everglow;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * Stays -1 when the action bar is hidden or when no menu entry matches this class.
     */
    int menuIndex = -1;

    private ImageView backgroundImage;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reconfigure the action bar if this activity hides it
        if (hidesActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // Find the index of this activity in the menu
        else if (menuIndex == -1) {
            int index = -1;
            final String[] activityData = getMenuActivityNames();
            final String activityClassName = this.getClass().getName();
            final String packagePrefix = this.getPackageName() + ".";
            for (int i = 0, l = activityData.length; i < l; i++) {
                // Entries are names relative to the package, e.g. entry "Foo" matches the class
                // com.renverix.everglow.Foo; the first match wins.
                if (activityClassName.equals(packagePrefix + activityData[i])) {
                    index = i;
                    break;
                }
            }
            this.menuIndex = index;
        }

        // Show the content ad if requested
        if (showsContentAd()) {
            AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
        }

        // Runs on every creation, whether or not a content ad is shown.
        AdHelper.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Add a custom "share" menu item and make it an action button
        final MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            startActivity(ShareIntents.create(this));
            return true;
        }
        // The superclass sees the item only when MenuHandler returns false.
        return MenuHandler.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundImage != null) {
            // Clears both drawables so the view no longer holds them after the activity is
            // destroyed.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    protected abstract boolean showsContentAd();
    protected abstract boolean hidesActionBar();
}
