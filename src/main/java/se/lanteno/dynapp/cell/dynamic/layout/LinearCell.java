/*
 * Layout style for a LinearLayout container that adds an orientation read from the "orientation"
 * attribute.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;

public class LinearCell extends SubviewsCell {
    private final int orientation;

    public LinearCell(Context context, JSONObject attributes) {
        super(context, attributes);

        // Only the exact value "vertical" selects vertical; any other value or a missing key gives
        // horizontal.
        String orientation = attributes.optString("orientation", null);
        if ("vertical".equals(orientation)) {
            this.orientation = LinearLayout.VERTICAL;
        } else {
            this.orientation = LinearLayout.HORIZONTAL;
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeResources theme) {
        // The base style is applied before the type check, so a wrong view type is styled and then
        // rejected with a RuntimeException.
        super.apply(view, params, theme);

        if (!(view instanceof LinearLayout)) {
            throw new RuntimeException("Can not apply " + LinearCell.class.getSimpleName() + " to " + view);
        }

        LinearLayout linearLayout = (LinearLayout) view;
        linearLayout.setOrientation(orientation);
    }
}
