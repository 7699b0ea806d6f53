/*
 * Turns a JSON style config into grid settings for a DetachAwareRecyclerView. The constructor
 * reads orientation and the optional "layout" block into final fields. apply() then runs the base
 * style, picks and installs a layout manager, adds spacing and tags the view. A missing "layout"
 * block leaves every count and spacing at zero and square false, which yields a one-span grid with
 * no decoration and no item limit.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

/**
 * KeyValuePairs:
 * orientation: vertical | horizontal
 * layout: {
 *     rows: int
 *     columns: int
 *     horizontalspacing: dp
 *     verticalspacing: dp
 *     square: bool
 * }
 */
public class CollectionLayout extends DynamicViewStyle {
    /**
     * GridLayoutManager.HORIZONTAL only when the config says exactly "horizontal"; otherwise
     * VERTICAL.
     */
    private final int orientation;
    private final int columns;
    private final int rows;
    /**
     * Stored in pixels, converted from the configured dp in the constructor.
     */
    private final int verticalSpacing;
    private final int horizontalSpacing;
    private final Boolean square;

    /**
     * config must be non-null, since options are read from it directly. Missing int keys read as 0
     * and a missing "square" reads as false.
     */
    public CollectionLayout(Context context, JSONObject config) {
        super(context, config);

        String configuredOrientation = config.optString("orientation", null);
        // The comparison is case-sensitive, so "Horizontal", null or any other value falls through
        // to vertical.
        if ("horizontal".equals(configuredOrientation)) {
            orientation = GridLayoutManager.HORIZONTAL;
        } else {
            orientation = GridLayoutManager.VERTICAL; // Default to vertical
        }

        JSONObject layout = config.optJSONObject("layout");
        if (layout != null) {
            columns = layout.optInt("columns");
            rows = layout.optInt("rows");
            verticalSpacing = ViewUtils.dpToPx(context, layout.optInt("verticalspacing"));
            horizontalSpacing = ViewUtils.dpToPx(context, layout.optInt("horizontalspacing"));
            square = layout.optBoolean("square");
        } else {
            columns = 0;
            rows = 0;
            verticalSpacing = 0;
            horizontalSpacing = 0;
            square = false;
        }
    }

    /**
     * Throws after the base style has already been applied when the view is not a
     * DetachAwareRecyclerView.
     */
    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources theme) {
        super.apply(view, params, theme);

        if(view instanceof DetachAwareRecyclerView) {
            DetachAwareRecyclerView recyclerView = (DetachAwareRecyclerView) view;
            GridLayoutManager layoutManager;

            // Example: columns 0, rows 2 selects DynamicGridLayoutManager with span 2; columns 3
            // selects a GridLayoutManager with span 3; both 0 gives span 1.
            if (hasCornerRadius()) {
                layoutManager = new DynamicGridLayoutManager(view.getContext(), rows, orientation, false /* reverse layout */);
            } else {
                layoutManager = new GridLayoutManager(view.getContext(), columns != 0 ? columns : 1, orientation, false /* reverse layout */);
            }
            recyclerView.setLayoutManager(layoutManager);

            // A decoration is added only if at least one spacing is positive, so a zero config
            // adds no offsets.
            if (verticalSpacing > 0 || horizontalSpacing > 0) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(verticalSpacing, horizontalSpacing, layoutManager));
            }

            // The square flag and the item limit are passed to other code as view tags rather than
            // applied here.
            view.setTag(IdRes.layout_attribute_square, square);
            tagView(view);
            // Lets items draw into the padding area instead of being clipped at it while
            // scrolling.
            recyclerView.setClipToPadding(false);
        } else {
            throw new RuntimeException("Can not apply " + this.getClass() + " to " + view.getClass().getSimpleName());
        }
    }

    /**
     * Example: 3 columns and 2 rows tag a limit of 6 items; if either count is 0, no tag is set.
     */
    private void tagView(View view) {
        if (columns > 0 && rows > 0) {
            view.setTag(IdRes.layout_attribute_item_limit, Integer.valueOf(columns * rows));
        }
    }

    private boolean hasCornerRadius() {
        return columns == 0 && rows > 0;
    }

}
