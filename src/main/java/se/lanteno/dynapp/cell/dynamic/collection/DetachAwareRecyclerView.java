/*
 * RecyclerView that, when detached from its window, releases a CollectionAdapter so its controller
 * drops its subscription, source and cell loader.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class DetachAwareRecyclerView extends RecyclerView {

    public DetachAwareRecyclerView(Context context) {
        super(context, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter instanceof CollectionAdapter) {
            ((CollectionAdapter)adapter).release();
        }
    }
}
