/*
 * Feeds a RecyclerView from a CollectionController. The controller loads the item list, and the
 * adapter asks it for a cell view for each view type, binds items into holders and builds the
 * click action for each item. View types are indexes into the controller's list of resolved cell
 * names, so a holder is built from the first position that has the requested type. Tags read from
 * the RecyclerView on attach decide whether cells are wrapped for square measuring and whether the
 * item count is capped. release and setContent pause and resume the controller.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.layout.MeasuredFrameLayout;

public class CollectionAdapter extends RecyclerView.Adapter implements DataChangeListener {


    private final CollectionController controller;
    /**
     * Read from RecyclerView tags on attach. A null itemLimit means the item count is not capped.
     */
    private Boolean square;
    private Integer itemLimit;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindView((CellHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CollectionAdapter(Context context,
                             String parameter,
                             Object content)
    {
        controller = new CollectionController(this, context, parameter, content);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Tags are read only here, when the adapter is attached, so they must be set on the
        // RecyclerView before setAdapter is called.
        square = (Boolean) recyclerView.getTag(R.id.layout_attribute_square);
        itemLimit = (Integer) recyclerView.getTag(R.id.layout_attribute_item_limit);
    }

    public CollectionAdapter.CellHolder createHolder(ViewGroup parent, int viewType) {
        View v;

        // onCreateViewHolder gets only a view type and no position, so an item of that type is
        // looked up to decide which cell layout to build.
        ContentNode itemData = controller.getList().getItem(positionOfType(viewType));
        v = controller.createCellView(
                itemData,
                "cell",
                parent,
                R.layout.celldefault);

        // When square is set, the holder's itemView is the MeasuredFrameLayout wrapper, and
        // bindView later binds that wrapper.
        if (square) {
            MeasuredFrameLayout wrapper = new MeasuredFrameLayout(parent.getContext());
            v = ViewUtils.wrapViewInGroup(wrapper, v);
        }

        CollectionAdapter.CellHolder vh = new CollectionAdapter.CellHolder(v);
        return vh;
    }

    /**
     * The first position whose item has the view type, so a holder is made with its own cell.
     */
    private int positionOfType(int viewType) {
        // Linear scan over the current count. It falls back to position 0 if no position has the
        // type.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == viewType) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        ContentNode itemData = controller.getList().getItem(position);
        // indexOfCell appends cell names it has not seen, so types stay stable: the first item
        // resolving to "a" gets 0, a later "b" gets 1, and further "a" items get 0 again.
        return controller.indexOfCell(itemData, "cell");
    }

    public void bindView(CellHolder holder, int position) {
        controller.bindCell(holder.itemView, controller.getList().getItem(position));
    }

    @Override
    public int getItemCount() {
        // With 10 items and an itemLimit of 4 this returns 4; with an itemLimit of 20 it returns
        // 10; with no list yet it returns 0.
        return controller.getList() == null ? 0 :
                itemLimit != null && itemLimit < controller.getList().size() ? itemLimit :
                        controller.getList().size();
    }

    @Override
    public void onDataChanged() {
        // The controller only reports that something changed, so everything is refreshed.
        notifyDataSetChanged();
    }

    public void release() {
        // Called by DetachAwareRecyclerView on detach. It drops the controller's subscription,
        // source and cell loader.
        controller.pause();
    }

    public void setContent(Object data) {
        // Resume comes first so that the source, released by a previous pause, exists again before
        // content is loaded from it.
        controller.resume();
        controller.setContent(data);
    }

    class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CellHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the item's current position even after the data has
            // changed.
            handleClick(v, getAdapterPosition());
        }
    }

    private void handleClick(View v, int position) {
            Action action = controller.getItemAction(position);
            action.perform(v.getContext());
    }
}
