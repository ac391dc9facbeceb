package com.solrovio.lagudennycaknanlosdol;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Shadows the superclass span count so computeSpanCount always starts from the last requested
     * value, not a computed one.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount){
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Recomputes once a view is attached. The computed count goes to the superclass only, so
        // the field keeps the requested count for the next attach.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns number of SpanCount to use, taking into consideration
     * certain column widths.
     */
    protected final int computeSpanCount(int targetSpanCount){
        final RecyclerView recyclerView = this.recyclerViewRef.get();

        if(recyclerView == null){
            return targetSpanCount;
        }

        if(recyclerView.getWidth() == 0){
            // we can't calculate as of yet, will try later
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return targetSpanCount;
        }

        // some parameters
        final int minSpanCount = targetSpanCount,
                maxSpanCount = minSpanCount + 9;
        final Context context = recyclerView.getContext();

        if(DisplayUtils.isLargeScreen(context)){
            final int recyclerViewWidth = recyclerView.getWidth();
            // The target column width is the full screen width split into targetSpanCount columns.
            // Example: a 1200 px screen with 3 spans gives 400 px, and a 1000 px view then picks
            // 3, since 333 px is closer than 250 px. A targetSpanCount of 0 divides by zero here.
            final int targetColumnWidthInPx = DisplayUtils.getScreenWidth(context) / minSpanCount;

            int minDiff = Integer.MAX_VALUE,
                minDiffSpanCount = minSpanCount;

            // try to find spanCount that's
            // closest to targetColumnWidth
            int lastDiff = minDiff;
            for(int spanCount = minSpanCount; spanCount < maxSpanCount; spanCount++){
                // we want a column to have approx column width
                final int columnWidth = recyclerViewWidth / spanCount;

                final int diff = Math.abs(columnWidth - targetColumnWidthInPx);
                if(diff < minDiff){
                    minDiff = diff;
                    minDiffSpanCount = spanCount;
                }
                // optimization - when no longer getting closer to
                // targetColumnWidth, we can stop
                else if(diff > lastDiff){
                    break;
                }

                lastDiff = diff;
            }

            // return spanCount that most closely gets column width
            return minDiffSpanCount;
        }
        else{
            // small screen, keep the requested span count
            return targetSpanCount;
        }
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // the listener is only needed once
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else{
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // now we can calculate correctly
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
