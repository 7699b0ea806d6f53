/*
 * Checks that DynamicGridLayoutManager, built with 3 spans and horizontal orientation, changes its
 * span count to the number of columns the current item count needs. An anonymous adapter reads its
 * count from a field the test can change. For each change the test sets the count, sends the
 * matching RecyclerView notification, then forces a measure and layout pass before it reads
 * getSpanCount.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A collection laid out in a fixed number of rows gets as many columns as its items need, and
 * RecyclerView's item change callbacks keep that count up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicGridLayoutManagerTest {

    /**
     * A one-element array, so the anonymous adapter and the test share a count that the test can
     * change between layout passes.
     */
    private final int[] itemCount = {7};

    @Test
    public void spansFollowItemCountAsItemsChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        DynamicGridLayoutManager layoutManager =
                new DynamicGridLayoutManager(activity, 3, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Items are fixed 40 by 40 views with nothing to bind; only how many there are matters
        // here.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return itemCount[0];
            }
        };
        recyclerView.setAdapter(adapter);

        // 7 items in 3 rows need ceil(7 / 3) = 3 columns.
        adapter.notifyDataSetChanged();
        layout(recyclerView);
        assertEquals(3, layoutManager.getSpanCount());

        // Growing to 10 items needs ceil(10 / 3) = 4 columns; the insert notification matches the
        // new count, 3 items from position 7.
        itemCount[0] = 10;
        adapter.notifyItemRangeInserted(7, 3);
        layout(recyclerView);
        assertEquals(4, layoutManager.getSpanCount());

        // Shrinking to 2 items, with 8 removed from position 2, leaves ceil(2 / 3) = 1 column.
        itemCount[0] = 2;
        adapter.notifyItemRangeRemoved(2, 8);
        layout(recyclerView);
        assertEquals(1, layoutManager.getSpanCount());
    }

    /**
     * Measures and lays out at exactly 400 by 400, so each assertion reads the span count after a
     * layout pass that has seen the new item count.
     */
    private static void layout(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 400, 400);
    }
}
