/*
 * Shows a collection's items in a ListPopupWindow anchored to a view. A private BaseAdapter owns a
 * CollectionController that loads the items and builds cell views. It renders rows with an
 * optional height per item and, on click, runs the item's action with the menu's own selection
 * item put in place. A new popup is built on each click of the anchor but reuses the one adapter,
 * so loaded content is kept between openings.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.layout.MenuWidthHolder;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Popup menu listing the items of a collection
 */
public class CollectionMenu {

    private static final String tag = CollectionMenu.class.getSimpleName();

    /**
     * Read once at construction. Later changes in the holder are not seen.
     */
    private int menuWidth;
    private BaseAdapter adapter;

    /**
     * @param menuWidthHolder The menuWidthHolder holding the var menu width
     * @param context context
     * @param parameter configuration key or inline configuration
     * @param content Json data
     * @param data item used as selection for the item actions
     */
    public CollectionMenu(MenuWidthHolder menuWidthHolder, Context context, String parameter, String content, ContentNode data) {
        adapter = new CellListAdapter(context, parameter, content, data);
        menuWidth = menuWidthHolder.getMenuWidth();
    }

    /**
     * Shows the menu when the given view is clicked.
     *
     * @param background view that opens the menu
     */
    public void attachMenu(View background) {
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is made on every click, anchored to the clicked view.
                final ListPopupWindow popup = new ListPopupWindow(v.getContext());
                popup.setAnchorView(v);
                popup.setAdapter(adapter);
                popup.setContentWidth(menuWidth);
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (parent.getAdapter() instanceof CellListAdapter) {
                            ((CellListAdapter)parent.getAdapter()).performAction(position);
                        }
                        // The popup is dismissed after the action runs.
                        popup.dismiss();
                    }
                });
                popup.show();
            }
        });
    }

    private class CellListAdapter extends BaseAdapter implements DataChangeListener {

        private final Context context;
        /**
         * Selection put on every action this menu performs, replacing whatever selection
         * getItemAction built.
         */
        private final ContentNode item;
        private final CollectionController controller;
        private JSONObject rowHeightConfig;
        private int rowHeight;

        CellListAdapter(Context context, String config, String content, ContentNode item) {
            this.context = context;
            this.item = item;
            controller = new CollectionController(this, context, config, content);
        }

        @Override
        public void onDataChanged() {
            // Row height is read again before refreshing, because a new config can bring a new
            // layout.
            readRowHeight();
            notifyDataSetChanged();
        }

        public void performAction(int position) {
            Action clickAction = controller.getItemAction(position);
            if (clickAction != null) {
                // copyFrom keeps the item's action and setSelection then overrides its selection
                // with the menu's item.
                Action wrappedAction = new Action.Builder()
                        .copyFrom(clickAction)
                        .setSelection(item)
                        .build(context);
                wrappedAction.perform(context);
            }
        }

        @Override
        public int getCount() {
            return controller.getList() != null ? controller.getList().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return controller.getList() != null ? controller.getList().getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentNode itemData = controller.getList().getItem(position);

            View view;

            // Recycled rows are re-sized and re-bound without being built again.
            if (convertView == null) {
                view = controller.createCellView(itemData, "cell", parent, R.layout.celldefault);
            }
            else {
                view = convertView;
            }

            applyRowHeight(view, itemData);

            controller.bindCell(view, itemData);

            return view;
        }

        private void applyRowHeight(View row, ContentNode itemData) {
            int itemRowHeight = resolveRowHeight(itemData);
            // A height of 0 or less leaves the row's layout height untouched.
            if (itemRowHeight > 0) {
                ViewGroup.LayoutParams layoutParams = row.getLayoutParams();
                layoutParams.height = itemRowHeight;
                row.setLayoutParams(layoutParams);
            }
        }

        private int resolveRowHeight(ContentNode itemData) {
            int itemRowHeight = 0;
            String resolved;
            // An object "rowheight" is resolved per item to a dp number: a resolved "48" becomes
            // dpToPxScaled(48). An unparseable value falls back to the fixed rowHeight.
            if (rowHeightConfig != null) {
                resolved = BindingResolver.resolveString(context, rowHeightConfig, itemData);
                try {
                    itemRowHeight = ViewUtils.dpToPxScaled(context, Double.parseDouble(resolved));
                }
                catch (NumberFormatException e) {
                    Log.e(tag, "Could not resolve row height");
                    itemRowHeight = rowHeight;
                }
            }
            else if (rowHeight > 0) {
                itemRowHeight = rowHeight;
            }

            return itemRowHeight;
        }

        private void readRowHeight() {
            if (controller.getLayout() != null) {
                JSONObject layout = controller.getLayout();
                rowHeightConfig = layout.optJSONObject("rowheight");
                // "rowheight" is either an object, kept in rowHeightConfig, or a number. For an
                // object, optDouble returns the fallback of 0, so rowHeight becomes 0. With
                // "rowheight": 44, rowHeightConfig is null and rowHeight is 44 dp in pixels. A
                // null layout keeps the previous values.
                double height = layout.optDouble("rowheight", 0);
                if (height > 0) {
                    rowHeight = ViewUtils.dpToPxScaled(context, height);
                }
                else {
                    rowHeight = 0;
                }
            }
        }
    }
}
