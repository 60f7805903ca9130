package com.valdario.dozi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *
 * Custom grid layout manager that adjusts the number of columns so that the column
 * width comes as close as possible to the desired column width for the screen.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager does not keep a detached RecyclerView in memory.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * The caller's requested count; the adjusted count goes straight to super.setSpanCount() so it
     * never overwrites this value.
     */
    protected int baseSpanCount;

    /**
     * <p>Creates a vertical GridLayoutManager</p>
     *
     * @param context Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        // Empty until attached, so computeSpanCount() returns the base count unchanged.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Determines how many spans to display according to the column size.
     * @param spanCount     The base span count, as set by setSpanCount.
     * @return  The recalculated span count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        int newSpanCount;

        if (recycler == null) {
            newSpanCount = spanCount;
        } else {
            // Each call made while the width is 0 adds its own listener; each removes itself after
            // one layout pass.
            if (recycler.getWidth() == 0) {
                // this issue is that our calculations happen too early, during
                // the layout phase, and the width may not be fully set yet, so wait for the layout pass to
                // finish before calculating the new span count to use
                final LayoutListener listener = new LayoutListener(recycler);
                recycler.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                newSpanCount = spanCount;
            } else {
                Context context = recycler.getContext();
                if (DisplayUtils.shouldAdjustColumns(context)) {
                    int recyclerWidthPixels = recycler.getWidth();

                    // compute number of columns and pick the value that results in the
                    // smallest deviation from the desired number of pixels per column and return it

                    int columnDesiredWidthPixels = DisplayUtils.getReferenceWidthPixels(context) / spanCount;
                    int prevDeviation = Integer.MAX_VALUE;
                    int leastDeviation = Integer.MAX_VALUE;
                    int currentColumnCount = spanCount;

                    // Only spanCount through spanCount + 8 are tried, so the result is never below
                    // the base count. spanCount must be positive, since it is also a divisor.
                    for (int increment = 0; increment < 9; increment++) {
                        int trialColumnCount = spanCount + increment;
                        int columnWidthPixels = recyclerWidthPixels / trialColumnCount;

                        int currentDeviation = Math.abs(columnWidthPixels - columnDesiredWidthPixels);
                        if (currentDeviation < leastDeviation) {
                            currentColumnCount = trialColumnCount;
                            leastDeviation = currentDeviation;
                        } else if (currentDeviation > prevDeviation) {
                            // if the current deviation is greater (i.e. the column width is getting worse), then
                            // stop re-calculating and use the column width from before as it is better

                            break;
                        }
                        prevDeviation = currentDeviation;
                    }
                    newSpanCount = currentColumnCount;
                } else {
                    newSpanCount = spanCount;       // just return the current span count if no re-calculation is needed
                }
            }
        }

        return newSpanCount;
    }

    /*
    (non-Javadoc)
    @see android.support.v7.widget.GridLayoutManager#onAttachedToWindow(android.support.v7.widget.RecyclerView)
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);
        // Calls super directly so the adjusted count does not replace baseSpanCount.
        super.setSpanCount(computeSpanCount(baseSpanCount));
    }

    /*
       (non-Javadoc)
       @see android.support.v7.widget.GridLayoutManager#onDetachedFromWindow(android.support.v7.widget.RecyclerView)
        */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /* (non-Javadoc)
   * @see android.support.v7.widget.GridLayoutManager#setSpanCount(int)
   */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.baseSpanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // remove this global listener again so we don't keep listening to future layout passes
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Goes through the outer class's super for the same reason as onAttachedToWindow():
            // baseSpanCount must stay the caller's value.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
