package com.elrizo.SunidhiChauhanSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, chooses a span count whose column width on the RecyclerView comes close to the width
 * the whole screen gives at the requested count. On phones the requested count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    private static final int 
        NUM_COLUMNS_TO_TRY =
            9;
    
    /**
     * The view is held weakly so the layout manager does not keep it alive; it is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> 
        recyclerViewRef =
            new WeakReference<>(null);
    
    /**
     * Must stay without an initializer. The GridLayoutManager constructor calls the overridden
     * setSpanCount, and an initializer would reset the field to 0 after super returns.
     */
    protected int
        spanCount;

    public ColumnGridLayoutManager(Context ctx, int spanCount) {
        super(ctx, spanCount);
    }

    protected final int computeSpanCount(int currentSpanCount) {
        int resultSpanCount =
            currentSpanCount;
        
        RecyclerView 
            rv =
                this.recyclerViewRef.get();
        if (rv != null) {
            if (rv.getWidth() == 0) {
                /*** Not laid out yet: recompute once the layout is done ***/
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
            } else if (DeviceUtils.isTablet(rv.getContext())) {
                /*** Tablet layout ***/
                int
                    recyclerViewWidth =
                        rv.getWidth();
                int
                    screenWidth =
                        DeviceUtils.getScreenWidth(rv.getContext());
    
                // column width the whole screen gives at the requested span count
                int
                    idealColumnWidth =
                        screenWidth / currentSpanCount;
    
                // Try span counts from one up and keep the one whose column width
                // is closest to the ideal; stop once the deltas grow again
                int
                    idealSpanCount =
                        currentSpanCount,
                    previousColumnWidthDelta =
                        Integer.MAX_VALUE;
                // Counts from 1 up to currentSpanCount + 8 are tried, so a view narrower than the
                // screen can get fewer spans. Column width only shrinks as the count grows, so the
                // deltas fall and then rise, and the first rise ends the search. Example: screen
                // 1200 and 3 spans give an ideal width of 400. A 1000-wide view gives 500 (delta
                // 100) at 2 spans, 333 (delta 67) at 3 and 250 (delta 150) at 4, so 3 is kept.
                for (int
                     i =
                         0,
                     idealColumnWidthDelta =
                         Integer.MAX_VALUE;
                     (i < currentSpanCount - 1 + NUM_COLUMNS_TO_TRY);
                     ++i) {
                    int
                        modifiedNumColumns =
                            1 + i;
                    int
                        modifiedColumnWidth =
                            (recyclerViewWidth / modifiedNumColumns);
                    int
                        modifiedIdealColumnWidthDelta =
                            Math.abs(modifiedColumnWidth - idealColumnWidth);
    
                    if (modifiedIdealColumnWidthDelta < idealColumnWidthDelta) {
                        idealColumnWidthDelta =
                            modifiedIdealColumnWidthDelta;
                        idealSpanCount = modifiedNumColumns;
                    } else if (modifiedIdealColumnWidthDelta > previousColumnWidthDelta) {
                        // the deltas are getting bigger, just quit.
                        break;
                    }

                    previousColumnWidthDelta =
                        modifiedIdealColumnWidthDelta;
                }

                resultSpanCount =
                    idealSpanCount;
            } else {
                /*** Phone layout: keep the requested span count ***/
            }
        }
        
        return resultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
    	super.onAttachedToWindow(rv);

        this.recyclerViewRef =
            new WeakReference<RecyclerView>(rv);

        // recompute the span count for the attached view
        int
            newSpanCount =
                this.computeSpanCount(this.spanCount);

        this.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler) {
    	super.onDetachedFromWindow(rv, recycler);
        
        this.recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int newSpanCount) {
    	super.setSpanCount(newSpanCount);
    	
    	this.spanCount =
    	    newSpanCount;
    }

    protected final class ColumnLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public ColumnLayoutListener(RecyclerView rv) {
            this.rv = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Unregister as the listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from Jelly Bean; older versions need
                // the deprecated name. Removing first makes the listener run only once.
                this.rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager
                gridLayoutManager =
                    (GridLayoutManager) rv.getLayoutManager();

            int
                newSpanCount =
                    ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount);

            gridLayoutManager.setSpanCount(newSpanCount);
        }
    }
}
