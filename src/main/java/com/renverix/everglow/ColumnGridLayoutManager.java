/*
 * Adjusts the grid's column count to the width of the RecyclerView it is attached to. On attach it
 * keeps a weak reference to the view and recalculates the count starting from the count given at
 * construction. If the view has no width yet, a one-shot layout listener repeats the calculation
 * after layout. On large screens the chosen count is the one whose column width is closest to the
 * screen width divided by the starting count; on other screens, or with no attached view, the
 * count is left as given.
 */
package com.renverix.everglow;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep the view alive; once detached the reference is
     * empty and calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * The count given at construction, which the ideal column width is derived from.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.initialSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Starts from the starting count, so each attach gives the same count for the same width.
        setSpanCount(calculateSpanCount(this.initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the value passed to the superclass, including counts set by the layout listener.
        this.spanCount = spanCount;
    }

    protected final int calculateSpanCount(int currentSpanCount) {
        final RecyclerView view = this.recyclerViewRef.get();
        if (view == null) {
            return currentSpanCount;
        }
        else {
            final int viewWidth = view.getWidth();
            // A width of zero means the view has not been laid out yet, so there is nothing to
            // divide; the listener added here recalculates once layout has happened.
            if (viewWidth == 0) {
                // Recalculate once the view has been laid out
                view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(view));
                return currentSpanCount;
            }
            else {
                final Context context = view.getContext();
                if (ScreenUtils.isLargeScreen(context)) {
                    final int idealColumnWidth =
                            ScreenUtils.getScreenWidth(context) / currentSpanCount;
                    int minimumDifference = Integer.MAX_VALUE;
                    int bestSpanCount = currentSpanCount;
                    int previousDifference = Integer.MAX_VALUE;

                    // Compare upcoming column layouts with the ideal column width
                    for (int candidateCount = currentSpanCount; candidateCount < currentSpanCount + 9; candidateCount++) {
                        int newColumnWidth = viewWidth / candidateCount;
                        int newDifference = Math.abs(newColumnWidth - idealColumnWidth);
                        // An equal difference neither replaces the best count nor ends the loop,
                        // so on a tie the smaller count wins.
                        if (newDifference < minimumDifference) {
                            minimumDifference = newDifference;
                            bestSpanCount = candidateCount;
                        }
                        else if (newDifference > previousDifference) {
                            break;
                        }
                        previousDifference = newDifference;
                    }

                    return bestSpanCount;
                }
                else {
                    return currentSpanCount;
                }
            }
        }
    }

    /**
     * Inner, not static, so it can call the enclosing manager's calculateSpanCount and read
     * initialSpanCount.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            // The listener removes itself so it runs only once; before Jelly Bean only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view's layout manager is a GridLayoutManager; the cast fails otherwise.
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }
}
