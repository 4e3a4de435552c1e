/*
 * Robolectric tests of the Dashboard activity: its two-item list of players and the tap that opens
 * one, the share and home menu items, how the grid's span count reacts to screen size and
 * reattachment, how the recycler drops its adapter when detached, and the interstitial helpers.
 * start() idles the main looper after setup so that work posted during creation has run before any
 * assertion. gridSpans() reads the span count at three points, so each screen test checks a whole
 * sequence with one array comparison.
 */
package com.renverix.everglow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Idling runs messages posted during setup, such as a span change made when the grid is first
     * laid out.
     */
    private static Dashboard start() {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    /**
     * The dashboard grid's span count once laid out, after the recycler is detached and reattached
     * twice, then after it is set back to 2 and laid out again.
     */
    private static int[] gridSpans() {
        RecyclerView list = start().findViewById(R.id.recyclerView);
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        int laidOut = grid.getSpanCount();
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and reattaching twice checks that a new attach does not raise the span count a
        // second time.
        for (int i = 0; i < 2; i++) {
            parent.removeView(list);
            parent.addView(list);
        }
        shadowOf(Looper.getMainLooper()).idle();
        int reattached = grid.getSpanCount();
        // Setting the span count back to 2 and laying out again shows the raise comes only from
        // attaching, not from every layout.
        grid.setSpanCount(2);
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return new int[] {laidOut, reattached, grid.getSpanCount()};
    }

    @Test
    public void startListsThePlayersAndOpensTheTappedOne() {
        Dashboard dashboard = start();
        RecyclerView list = dashboard.findViewById(R.id.recyclerView);
        // The grid uses ColumnGridLayoutManager, the class whose span behaviour gridSpans()
        // measures.
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals(2, list.getChildCount());
        assertEquals("Audio Player One", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Audio Player Two", ((TextView) list.getChildAt(1)).getText().toString());
        // Tapping the second row starts Audioplayer_1585847601_7e73004ee7; the first row opens the
        // other player.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audioplayer_1585847601_7e73004ee7.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, dashboard.menuIndex);
        assertTrue(dashboard.getSupportActionBar().isShowing());
        assertEquals(View.GONE, dashboard.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void shareStartsTheChooserWithTheShareText() {
        Dashboard dashboard = start();
        RoboMenu menu = new RoboMenu(dashboard);
        dashboard.onCreateOptionsMenu(menu);
        // Share is handled (returns true) and starts the ACTION_SEND chooser built by
        // ShareIntents.create.
        assertTrue(dashboard.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(dashboard.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeFinishesOtherItemsGoToSuper() {
        Dashboard dashboard = start();
        // An unknown item id returns false and the activity keeps running. Only android.R.id.home
        // finishes it.
        assertFalse(dashboard.onOptionsItemSelected(new RoboMenuItem(12345)));
        assertFalse(dashboard.isFinishing());
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(dashboard.isFinishing());
    }

    @Test // screen 1280 dp and count 2 give columns of 640; the recycler, 2560 px wide, takes 4 on each attach
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
    public void largeScreenGridWaitsForLayoutThenRaisesSpanCountOnce() {
        // The three values are: after the first layout, after reattaching, and after resetting to
        // 2.
        assertArrayEquals(new int[] {4, 4, 2}, gridSpans());
    }

    @Test
    public void normalScreenGridKeepsSpanCount() {
        assertArrayEquals(new int[] {2, 2, 2}, gridSpans());
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        RecyclerView list = start().findViewById(R.id.recyclerView);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void interstitialHelpersNeverServe() {
        Dashboard dashboard = start();
        // After the dashboard has started, the shared helper is the AppBrain one. refresh()
        // replaces it with a new instance.
        InterstitialHelperBase used = AdHelper.interstitialHelper;
        assertTrue(used instanceof AppBrainInterstitialHelper);
        AdHelper.refresh();
        assertNotSame(used, AdHelper.interstitialHelper);
        assertEquals("appbrain", used.getNetworkName());
        InterstitialHelperBase disabled = new DisabledInterstitialHelper();
        assertEquals("none", disabled.getNetworkName());
        for (InterstitialHelperBase helper : new InterstitialHelperBase[] {used, disabled}) {
            assertEquals(InterstitialStatus.UNAVAILABLE, helper.getStatus());
            assertFalse(helper.isLoading() || helper.isLoaded());
            // Neither helper loads or shows: the || makes the assertion fail if either call
            // returns true.
            assertFalse(helper.loadInterstitial(dashboard) || helper.showInterstitial(dashboard));
        }
    }
}
