/*
 * Adapts a CollectionController's content list to a spinner. The controller is created with this
 * adapter as its change listener. Each data change refreshes the spinner and then passes the new
 * list to every registered ContentListener. The closed spinner shows a "cell" view wrapped in an
 * arrow container. Open dropdown rows use "dropdowncell" views with an optional configured row
 * height. Recycled views are re-bound to the item at their new position instead of being rebuilt.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class DropDownAdapter extends BaseAdapter implements DataChangeListener {

    private final LayoutInflater inflater;

    /**
     * Registered content listeners, kept free of duplicates by addListener.
     */
    private final List<ContentListener> items = new ArrayList<>();

    /**
     * Source of the list, cell templates, binding and config; it reports back through
     * onDataChanged.
     */
    private final CollectionController dataSource;

    public DropDownAdapter(Context context, String id, String configuration) {
        inflater = LayoutInflater.from(context);
        dataSource = new CollectionController(this, context, id, configuration);
    }

    public void reload() {
        dataSource.pause();
    }

    /**
     * The adapter is notified first, so a listener that selects a position, such as
     * DropDownSelector, sees the new item count.
     */
    @Override
    public void onDataChanged() {
        notifyDataSetChanged();

        for (ContentListener item : items) {
            item.onContentLoaded(dataSource.getList());
        }
    }

    /**
     * Reports 0 while the controller has no list yet.
     */
    @Override
    public int getCount() {
        return dataSource.getList() != null ? dataSource.getList().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return dataSource.getList() != null ? dataSource.getList().getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Closed-state view; only a freshly created view is wrapped, so a recycled convertView already
     * carries its wrapper and is just re-bound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentNode item = dataSource.getList().getItem(position);

        if(convertView == null) {
            convertView = dataSource.createCellView(item, "cell", parent, LayoutIds.picker_cell);
            convertView = wrapWithArrow(convertView, parent);
        }
        dataSource.bindCell(convertView, item);

        return convertView;
    }

    private View wrapWithArrow(View view, ViewGroup parent) {
        FrameLayout container = (FrameLayout) inflater.inflate(LayoutIds.dropdown_arrow_wrapper, parent, false);
        // The wrapper takes the cell's configured height and the cell then fills the wrapper, so
        // the row keeps its size with the arrow around it.
        container.getLayoutParams().height = view.getLayoutParams().height;
        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Index 0 puts the cell before the wrapper's own children, so they draw on top of it.
        container.addView(view, 0);
        return container;
    }

    /**
     * Uses a different template key and default layout than getView, and applies no arrow wrapper.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ContentNode item = dataSource.getList().getItem(position);

        if(convertView == null) {
            convertView = dataSource.createCellView(item, "dropdowncell", parent, LayoutIds.celldefault);
            applyRowHeight(convertView, item);
        }
        dataSource.bindCell(convertView, item);

        return convertView;
    }

    /**
     * The "rowheight" value may contain bindings resolved against the item. It is parsed as a dp
     * number and scaled to pixels, and an empty result keeps the template's height.
     */
    private void applyRowHeight(View view, ContentNode currentContent) {
        JSONObject configuration = dataSource.getConfig();

        String rowHeight = BindingResolver.resolveString(view.getContext(), configuration.optString("rowheight"), currentContent);
        if(!TextUtils.isEmpty(rowHeight)) {
            view.getLayoutParams().height = ViewUtils.dpToPxScaled(view.getContext(), Double.parseDouble(rowHeight));
        }
    }

    /**
     * Called with the full list after each data change.
     */
    public interface ContentListener {
        void onContentLoaded(ContentArray collection);
    }

    /**
     * Equal listeners are added only once; there is no removal.
     */
    public void addListener(ContentListener item) {
        if(!items.contains(item)) {
            items.add(item);
        }
    }
}
