/*
 * Reads an entry's "position" and "margin" attributes once into a gravity and four pixel margins.
 * The FrameLayout and LinearLayout parameter providers extend this class, call getGravity and
 * applyMargins, and set any extra fields themselves.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewUtils;

public abstract class LayoutAttributes implements LayoutParamsProvider {
    private int marginTop;
    private int marginBottom;
    private int marginLeft;
    private int marginRight;

    private int gravity;

    public LayoutAttributes(Context context, JSONObject attributes) {
        // An absent "position" gives an empty string, which parseGravity turns into TOP|LEFT.
        gravity = parseGravity(attributes.optString("position"));

        // An object form sets each side separately; a missing side is 0 dp.
        JSONObject configMargin = attributes.optJSONObject("margin");
        if (configMargin != null) {
            marginTop = ViewUtils.dpToPxScaled(context, configMargin.optDouble("top", 0));
            marginBottom = ViewUtils.dpToPxScaled(context, configMargin.optDouble("bottom", 0));
            marginLeft = ViewUtils.dpToPxScaled(context, configMargin.optDouble("left", 0));
            marginRight = ViewUtils.dpToPxScaled(context, configMargin.optDouble("right", 0));
        } else {
            // -1 marks "no number", so a margin of exactly -1 is treated like no margin and all
            // sides stay 0.
            double singleMargin = attributes.optDouble("margin", -1);
            if (singleMargin != -1) {
                // One value converted once and used for all four sides; for example, "margin": 8
                // gives the same pixel value on every side.
                int margin = ViewUtils.dpToPxScaled(context, singleMargin);
                marginTop = margin;
                marginBottom = margin;
                marginLeft = margin;
                marginRight = margin;
            }
        }
    }

    /**
     * Space-separated tokens are combined with OR; for example, "bottom right" gives BOTTOM|RIGHT.
     * Unknown or empty tokens add nothing, so "middle" alone gives 0.
     */
    public static int parseGravity(String string) {
        if (TextUtils.isEmpty(string)) {
            return Gravity.TOP | Gravity.LEFT;
        } else {
            int gravity = 0;

            for (String value : string.split(" ")) {
                if ("top".equals(value)) {
                    gravity |= Gravity.TOP;
                } else if ("bottom".equals(value)) {
                    gravity |= Gravity.BOTTOM;
                } else if ("left".equals(value)) {
                    gravity |= Gravity.LEFT;
                } else if ("right".equals(value)) {
                    gravity |= Gravity.RIGHT;
                } else if ("center_horizontal".equals(value)) {
                    gravity |= Gravity.CENTER_HORIZONTAL;
                } else if ("center_vertical".equals(value)) {
                    gravity |= Gravity.CENTER_VERTICAL;
                } else if ("center".equals(value)) {
                    gravity |= Gravity.CENTER;
                }
            }
            return gravity;
        }
    }

    public int getGravity() {
        return gravity;
    }

    public void applyMargins(ViewGroup.MarginLayoutParams params) {
        // setMargins takes left, top, right, bottom, which differs from the order the fields are
        // declared in.
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }
}
