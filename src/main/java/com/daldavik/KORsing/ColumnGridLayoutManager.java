package com.daldavik.KORsing;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager whose span count adapts to the RecyclerView's width. columns always mirrors
 * the span count last set through setSpanCount.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;

    /** The count given to the constructor, from which every search starts when attached. */
    protected final int defaultColumns;

    /**
     * Weak reference to parent RecyclerView, since we also want to be able to
     * garbage-collect the RecyclerView. We'll return the default count in case the
     * RecyclerView is gone.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class ColumnLayoutListener implements  ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove ourselves from the ViewTree observer map
            // removeOnGlobalLayoutListener only exists from API 16; older versions need the
            // deprecated name. Removing the listener first makes it run once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Compute new span count and re-distribute the layout of our now full width
            final int oldColumns = columns;
            // The search starts from the current span count.
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(oldColumns));
        }
    }

    public ColumnGridLayoutManager(final Context context, final int columns) {
        super(context, columns);
        defaultColumns = columns;
    }


    /**
     * Computes the number of columns to split the recyclerView in.
     * If the recyclerView is zero pixels wide, plan to run in a global layout listener.
     * @return Number of columns to split the view in. Defaults to defaultCount unless
     * a more meaningful figure could be computed.
     */
    protected final int computeSpanCount(final int defaultCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        // At zero width, before the first layout, the default is returned and a one-shot listener
        // recomputes the count once the view has a width.
        int ret = defaultCount;
        if (recyclerView == null) {
            // Not attached to a recycler view; keep the default count.
        } else if (recyclerView.getWidth() == 0) {
            // Add the listener and compute the span count in the listener.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            if (ScreenUtils.useAdaptiveColumns(context)){
                final int recyclerViewWidthPx = recyclerView.getWidth();
                // defaultCount must be greater than 0. Example: reference 1080 px and default 2
                // give 540 px. For a 1600 px view, 2 spans give 800 (diff 260), 3 give 533 (diff
                // 7), and 4 give 400 (diff 133), which is rising, so the loop stops at 3.
                final int maxColumnWidthPx = ScreenUtils.getReferenceWidthPx(context) / defaultCount;
                final int steps = 9; // Check up to 9 span counts, starting at defaultCount
                // Find the span count that minimizes the difference between recyclerViewPixelsPerColumn
                // and maxColumnWidthPx.
                // Do a stepwise search, that makes no assumption about the relationship between
                // recyclerViewPixelsPerColumn and maxColumnWidthPx (e.g. that one increases in function
                // of the other). However, we know it's desirable to limit the number of columns, and
                // thus to minimize the span (grid) count. So we will quit the loop as soon as the
                // difference is increasing again.
                int prevRowWidthDiff = Integer.MAX_VALUE;
                int minRowWidthDiff = Integer.MAX_VALUE;
                int minNumSpans = defaultCount;
                for (int extraSpans = 0; extraSpans < steps; extraSpans++) {
                    final int numSpans = defaultCount + extraSpans;
                    final int recyclerViewPixelsPerSpan = recyclerViewWidthPx / numSpans;
                    final int rowWidthDiff = Math.abs(recyclerViewPixelsPerSpan - maxColumnWidthPx);
                    // On a tie the earlier, smaller span count is kept.
                    if (rowWidthDiff < minRowWidthDiff) {
                        minRowWidthDiff = rowWidthDiff;
                        minNumSpans = numSpans;
                    } else if (rowWidthDiff > prevRowWidthDiff) {
                        break;
                    } else {
                        // We're near local minimum; keep searching until the difference starts
                        // increasing again.
                    }
                    prevRowWidthDiff = rowWidthDiff;
                }
                ret = minNumSpans;
            } else {
                ret = defaultCount;
            }
        }
        return ret;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        // Recompute the span count now we are attached to the window
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(defaultColumns));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clear the RecyclerView reference
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        columns = spanCount;
    }
}
