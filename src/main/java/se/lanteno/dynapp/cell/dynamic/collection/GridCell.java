/*
 * Reads grid settings from a cell's JSON, namely orientation and, from "layout", rows, columns and
 * spacings in dp. It applies them, after the base style, to a CollectionView.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

public class GridCell extends DynamicViewStyle {

    private static final String tag = GridCell.class.getSimpleName();
    private final int orientation;
    private int rows, columns, verticalSpacing, horizontalSpacing;

    public GridCell(Context context, JSONObject json) {
        super(context, json);

        // A height or width of -3 from the base style is replaced with 0.
        if (getHeight() == -3) {
            setHeight(0);
        }
        if (getWidth() == -3) {
            setWidth(0);
        }

        // Any value other than "vertical", including a missing one, gives a horizontal grid.
        if ("vertical".equals(json.optString("orientation", null))) {
            orientation = GridLayoutManager.VERTICAL;
        }
        else {
            orientation = GridLayoutManager.HORIZONTAL;
        }

        JSONObject layout = json.optJSONObject("layout");
        if (layout != null) {
            rows = layout.optInt("rows", 0);
            columns = layout.optInt("columns", 0);
            verticalSpacing = layout.optInt("verticalspacing", 0);
            // Spacings are converted from dp to pixels once, at construction.
            verticalSpacing = ViewUtils.dpToPx(context, verticalSpacing);
            horizontalSpacing = layout.optInt("horizontalspacing", 0);
            horizontalSpacing = ViewUtils.dpToPx(context, horizontalSpacing);
        }
    }

    @Override
    public void apply(View comp, ViewGroup.LayoutParams layoutParams, ThemeResources theme) {
        super.apply(comp, layoutParams, theme);

        // Throws for any view other than a CollectionView, after the base style has already been
        // applied.
        if (!(comp instanceof CollectionView)) {
            throw new RuntimeException("Can not apply " + tag + " to " + comp.getClass().getSimpleName());
        }

        // When neither rows nor columns are given, one line is used across the scroll direction:
        // one row when horizontal, one column when vertical. The fields keep these values for
        // later calls.
        if (columns == 0 && rows == 0) {
            // Specify 1 line in the scroll direction
            if (orientation == GridLayoutManager.HORIZONTAL) {
                rows = 1;
            }
            else {
                columns = 1;
            }
        }

        CollectionView gridView = (CollectionView) comp;
        gridView.setOrientation(orientation);
        gridView.setColumns(columns);
        gridView.setRows(rows);
        gridView.setHorizontalSpacing(horizontalSpacing);
        gridView.setVerticalspacing(verticalSpacing);
    }
}
