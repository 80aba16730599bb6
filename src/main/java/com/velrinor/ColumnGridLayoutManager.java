/*
 * Widens a grid's column count to fit the attached RecyclerView's width. When the context allows
 * dynamic columns, each column should end up near a reference width divided by the requested
 * count. setSpanCount records the caller's base count in lastSpanCount, while computed counts go
 * straight to the superclass, so each recomputation starts again from the base. If the view has no
 * width yet, a one-shot global layout listener recomputes once layout has happened.
 */
package com.velrinor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int lastSpanCount;
    /**
     * Starts empty and is emptied again on detach, so computeSpanCount returns the base count
     * whenever no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A zero width means the view has not been laid out, so the base count is used for now and
        // recomputed after layout.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (!DisplayUtils.hasDynamicColumns(context)) {
            return spanCount;
        } else {
            final int totalWidth = recyclerView.getWidth();
            // Example: base 2 and reference width 1000 give an ideal of 500. A 1600-pixel view
            // then gives s=2 (width 800, d=300), s=3 (533, d=33), s=4 (400, d=100). The difference
            // grew past 33, so the loop stops and returns 3.
            final int idealColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int bestDifference = Integer.MAX_VALUE;
            int lastDifference = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            // try up to 9 column counts, stop once the difference starts growing
            for (int i = 0; i < 9; i++) {
                final int s = spanCount + i;
                final int spanWidth = totalWidth / s;
                final int d = Math.abs(spanWidth - idealColumnWidth);
                if (d < bestDifference) {
                    bestDifference = d;
                    bestSpanCount = s;
                } else if (d > lastDifference) {
                    break;
                }
                lastDifference = d;
            }
            return bestSpanCount;
        }
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The computed count bypasses setSpanCount, so lastSpanCount stays the requested base.
        super.setSpanCount(computeSpanCount(lastSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.lastSpanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean, so older releases use the
            // older method name. Either way the listener runs just once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                onGlobalLayoutLegacy(recyclerView);
            } else {
                ViewTreeObserver ob = recyclerView.getViewTreeObserver();
                ob.removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass directly so lastSpanCount keeps the base count rather than the
            // computed one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(lastSpanCount));
        }

        protected final void onGlobalLayoutLegacy(View v) {
            ViewTreeObserver ob = v.getViewTreeObserver();
            ob.removeGlobalOnLayoutListener(this);
        }

    }
}
