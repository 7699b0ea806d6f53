/*
 * GridLayoutManager whose span count follows the item count. The constructor's count is kept as
 * the number of items per span, and after each add, change or removal the span count is recomputed
 * as the spans needed to hold all items.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class DynamicGridLayoutManager extends GridLayoutManager {

    private final int spanCount;

    public DynamicGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        // Starts with one span until items are reported.
        super(context, 1, orientation, reverseLayout);
        this.spanCount = spanCount;
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        updateSpanCount();
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        updateSpanCount();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
        updateSpanCount();
    }

    /**
     * Recompute the span count from the item count, with a minimum of 1
     */
    private void updateSpanCount() {
        // With 10 items and a spanCount of 4, ceil(2.5) gives 3 spans. With no items the result is
        // 0, which becomes 1.
        int spans = (int) Math.ceil((double) getItemCount() / (double) spanCount);
        setSpanCount(spans <= 0 ? 1 : spans);
    }

}
