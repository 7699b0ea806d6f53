/*
 * Spaces grid items by giving each one offsets from its position and the manager's span count.
 * Gaps across the span are split so every item gets the same total. Items after the first line get
 * a leading gap along the scroll direction.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final GridLayoutManager layoutManager;

    public GridSpacingDecoration(int horizontalSpacing, int verticalSpacing, GridLayoutManager gridLayoutManager) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.layoutManager = gridLayoutManager;
    }

    /**
     * Example, vertical, 3 spans, spacing 30: column 0 gets left 0/right 20, column 1 gets 10/10,
     * column 2 gets 20/0. Each item loses 20px, and each gap between columns is 30.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int spanCount = layoutManager.getSpanCount();
        int column = position % spanCount;

        if (layoutManager.getOrientation() == GridLayoutManager.HORIZONTAL) {
            // Positions below spanCount form the first line, so no gap is added before it.
            if(position >= spanCount) {
                outRect.left = horizontalSpacing;
            }
            outRect.top = verticalSpacing * column / spanCount;
            outRect.bottom = verticalSpacing - (column + 1) * verticalSpacing / spanCount;
        } else {
            if(position >= spanCount) {
                outRect.top = verticalSpacing;
            }

            outRect.left = horizontalSpacing * column / spanCount;
            outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;
        }
    }
}
