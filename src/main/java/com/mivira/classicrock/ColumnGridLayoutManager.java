package com.mivira.classicrock;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A custom implementation of {@link GridLayoutManager} that adapts the number of spans to the
 * width of the RecyclerView on tablets.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so a detached RecyclerView is not kept alive; it holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * No initializer, so a value assigned by setSpanCount while the superclass constructor runs is
     * kept.
     */
    protected int spanCount;

    // The span count given to the constructor, from which every computation starts.
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * Returns aSpanCount unchanged when detached, not yet laid out, or not on a tablet. aSpanCount
     * is used as a divisor and must be at least 1.
     */
    protected final int computeSpanCount(int aSpanCount) {

        int result = aSpanCount;
        RecyclerView rv = recyclerViewRef.get();
        // Will be null if detached
        if (rv == null) {
            return result;
        }


        // If the view isn't laid out yet, recompute once it is and return the spanCount for now
        int usableRvWidth = rv.getWidth();
        if (usableRvWidth == 0) {
            ViewTreeObserver observer = rv.getViewTreeObserver();
            // Each call made while the width is 0 adds another updater; each one removes itself
            // after its first layout pass.
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return result;
        }

        // Pick the span count whose item width is closest to the screen width divided by
        // the given span count
        Context ctx = rv.getContext();
        if (ScreenUtils.isTablet(ctx)) {
            // Example: aSpanCount 2, screen 1200, RecyclerView 1800. Target is 600; 2 spans give
            // 900 (diff 300), 3 give 600 (diff 0), 4 give 450 (diff 150, growing, stop), so the
            // result is 3.
            int avgItemWidth = ScreenUtils.getScreenWidth(ctx) / aSpanCount;
            int smallestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int ceiling = 9;
            // Tries at most 9 counts, aSpanCount to aSpanCount+8, and stops once the difference
            // starts to grow.
            for (int i = 0; i < ceiling; i++) {
                int sc = aSpanCount + i;
                int itemsWidth = usableRvWidth / sc;
                int diff = Math.abs(itemsWidth - avgItemWidth);
                if (diff < smallestDiff) {
                    smallestDiff = diff;
                    result = sc;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView aRecyclerView) {
            this.recyclerView = aRecyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Starts from the span count passed to the constructor, not the one currently set.
            int colCount = computeSpanCount(initialSpanCount);
            layoutManager.setSpanCount(colCount);
        }

    }

}
