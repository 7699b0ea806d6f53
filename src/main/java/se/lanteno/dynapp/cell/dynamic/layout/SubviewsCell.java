/*
 * Base style for containers with children, read from JSON. It replaces the -3 height and width
 * values and always holds a non-null "subviews" array for CellBuilder to iterate.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

abstract class SubviewsCell extends DynamicViewStyle {
    private JSONArray subviews;

    SubviewsCell(Context context, JSONObject config) {
        super(context, config);

        int height = getHeight();
        // -3 is replaced with the textSize read from styled attributes; if that attribute is
        // missing, -1 is used.
        if (height == -3) {
            // Fall back to the themed text size
            TypedValue typedValue = new TypedValue();
            int[] attribute = new int[]{android.R.attr.textSize};
            TypedArray array = context.obtainStyledAttributes(typedValue.data, attribute);
            int textSize = array.getDimensionPixelSize(0, -1);
            setHeight(textSize);
            array.recycle();
        }

        int width = getWidth();
        // A width of -3 is replaced by -1.
        if (width == -3) {
            setWidth(-1);
        }

        // A missing or non-array "subviews" becomes an empty array, so getSubviews never returns
        // null.
        subviews = config.optJSONArray("subviews");
        if (subviews == null) {
            subviews = new JSONArray();
        }
    }

    public JSONArray getSubviews() {
        return subviews;
    }
}
