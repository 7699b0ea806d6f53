/*
 * Parses a view's style from a JSON layout once, in the constructor, and later pushes it onto a
 * View through apply. The constructor turns size and padding into pixels, keeps corner radii in
 * dp, and reads the theme and the border nested inside it. apply sets the tag, layout size,
 * background, padding and click reporting in that order. Building a border also widens the stored
 * padding by the border width, so the background has to be applied before padding is set.
 * putTheme, putBorder and setClickable change the stored style and only take effect on a later
 * apply.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.OnClickBinder;

public abstract class DynamicViewStyle  {

    private final static String TAG = DynamicViewStyle.class.getSimpleName();
    /**
     * Padding in pixels; createBorderDrawable adds the border width to all four sides each time it
     * runs.
     */
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;
    private int height;
    private int width;
    /**
     * Corner radii in dp, converted to pixels only in cornerRadii.
     */
    private int cornerTopLeft;
    private int cornerTopRight;
    private int cornerBottomRight;
    private int cornerBottomLeft;
    private JSONObject border;
    private JSONObject theme;
    /**
     * Half the border stroke in pixels, set by createBorderDrawable and reused by applyBackground
     * to inset the background layer.
     */
    private int halfBorderWidth;
    private String name;
    private boolean clickable;

    public DynamicViewStyle(Context context, JSONObject layout) {
        this.name = layout.optString("name", null);
        this.height = parseDimension(context, layout, "height");
        this.width = parseDimension(context, layout, "width");

        // An object sets each side on its own, with missing sides as 0; otherwise a single number
        // sets all four, so padding 8 gives dpToPxScaled(8) on every side, and a missing value
        // leaves all sides at 0.
        JSONObject padding = layout.optJSONObject("padding");
        if (padding != null) {
            paddingTop = ViewUtils.dpToPxScaled(context, padding.optDouble("top", 0));
            paddingBottom = ViewUtils.dpToPxScaled(context, padding.optDouble("bottom", 0));
            paddingLeft = ViewUtils.dpToPxScaled(context, padding.optDouble("left", 0));
            paddingRight = ViewUtils.dpToPxScaled(context, padding.optDouble("right", 0));
        } else {
            double p = layout.optDouble("padding", -1);
            if(p != -1) {
                int pixels = ViewUtils.dpToPxScaled(context, p);
                paddingTop = pixels;
                paddingBottom = pixels;
                paddingLeft = pixels;
                paddingRight = pixels;
            }
        }
        // Same two forms as padding: an object with topleft, topright, bottomleft and bottomright,
        // or one number for all corners; optInt truncates fractions, so 2.5 becomes 2.
        JSONObject cornerradiusJson = layout.optJSONObject("cornerradius");
        if (cornerradiusJson == null) {
            int cornerradius = layout.optInt("cornerradius", 0);
            cornerTopLeft = cornerradius;
            cornerTopRight = cornerradius;
            cornerBottomLeft = cornerradius;
            cornerBottomRight = cornerradius;
        } else {
            cornerTopLeft = cornerradiusJson.optInt("topleft", 0);
            cornerTopRight = cornerradiusJson.optInt("topright", 0);
            cornerBottomLeft = cornerradiusJson.optInt("bottomleft", 0);
            cornerBottomRight = cornerradiusJson.optInt("bottomright", 0);
        }
        theme = layout.optJSONObject("theme");
        if(theme != null) {
            // The border is read only from inside theme, never from the layout's top level.
            JSONObject border = theme.optJSONObject("border");
            this.border = border;
        }
        this.clickable = layout.optBoolean("clickable", false);
    }

    /**
     * A number is converted from dp to pixels, the strings fill and wrap map to MATCH_PARENT and
     * WRAP_CONTENT, and a missing key or any other string yields -3, which differs from both
     * layout constants. For example, width "wrap" makes getDouble throw, getString then returns
     * wrap, and WRAP_CONTENT comes back.
     */
    protected static int parseDimension(Context context, JSONObject layout, String name) {
        int result;
        try {
            result = ViewUtils.dpToPxScaled(context, layout.getDouble(name));
        } catch (JSONException e) {
            try {
                String v = layout.getString(name);
                if ("fill".equals(v)) {
                    return ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if ("wrap".equals(v)) {
                    return ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } catch (JSONException ignored) {
            }
            // Missing or unrecognized dimension
            result = -3;
        }
        return result;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public JSONObject getTheme() {
        return theme;
    }

    protected void setHeight(int height) {
        this.height = height;
    }

    protected void setWidth(int width) {
        this.width = width;
    }

    /**
     * Builds a stroke-only rectangle, rounded when any corner radius is set, in the border color
     * (black by default) with its width given in dp (0 by default). The stroke is centred on the
     * shape's outline, so the layer is inset by half the width to keep the whole stroke inside the
     * bounds: if dpToPx gives 4 px, the inset is 2 px on each side.
     */
    private Drawable createBorderDrawable(View v, ThemeResources themeResources) {
        String borderColor = "black";
        int borderWidth = 0;
        if(border != null) {
            borderColor = border.optString("color", "black");
            borderWidth = border.optInt("width", 0);
        }

        Integer dpBorder = ViewUtils.dpToPx(v.getContext(), borderWidth);

        halfBorderWidth = dpBorder / 2;

        RectShape shape;
        if (hasCornerRadius()) {
            shape = new RoundRectShape(cornerRadii(v.getContext()), null, null);
        } else {
            shape = new RectShape();
        }
        ShapeDrawable border = new ShapeDrawable(shape);

        Paint borderPaint = border.getPaint();
        borderPaint.setColor(themeResources.getColor(borderColor, Color.BLACK));
        borderPaint.setStrokeWidth(dpBorder);
        borderPaint.setStyle(Paint.Style.STROKE);

        LayerDrawable borderLayer = new LayerDrawable(new Drawable[]{border});
        borderLayer.setLayerInset(0, halfBorderWidth, halfBorderWidth, halfBorderWidth, halfBorderWidth);

        // Content is pushed in by the full border width so it does not draw under the stroke;
        // apply relies on setting padding after this runs.
        paddingLeft += dpBorder;
        paddingTop += dpBorder;
        paddingRight += dpBorder;
        paddingBottom += dpBorder;
        return borderLayer;
    }

    /**
     * Order matters: applyBackground may grow the padding fields, so setPadding must follow it.
     */
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeResources themeResources) {
        view.setTag(name);
        applySize(view, layoutParams);
        applyBackground(view, themeResources);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        applyClickable(view);
        tagView(view);
    }



    /**
     * Writes the parsed size, which is -3 when none was given, into the caller's params and
     * assigns them to the view.
     */
    public void applySize(View view, ViewGroup.LayoutParams layoutParams) {
        layoutParams.height = height;
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    public void applyBackground(View view, ThemeResources themeResources) {
        // A missing theme is treated as empty, so a border added through putBorder still draws
        // without one.
        JSONObject theme = this.theme != null ? this.theme : new JSONObject();
        if(theme != null) {
            if(theme.has("background") || border !=null || theme.has("actioncolor")) {
                Drawable border = null;
                Drawable background = null;

                try {
                    // With actioncolor the background becomes a state list that shows the action
                    // color when pressed and enabled, and the background value otherwise. The
                    // pressed entry is added first because a StateListDrawable uses the first
                    // state that matches, and WILD_CARD matches every state.
                    if(theme.has("actioncolor")) {
                        StateListDrawable stateListDrawable = new StateListDrawable();
                        background = stateListDrawable;
                        Drawable selectedDrawable = themeResources.getBackgroundDrawable(view.getContext(), theme.getString("actioncolor"));
                        if (selectedDrawable != null) {
                            applyCornerRadius(view.getContext(), selectedDrawable);
                            stateListDrawable.addState(
                                    new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                                    selectedDrawable);
                        } else {
                            Log.d(TAG, "Failed to create pressed drawable");
                        }
                        Drawable defaultState = themeResources.getBackgroundDrawable(view.getContext(), theme.optString("background"));
                        applyCornerRadius(view.getContext(), defaultState);
                        stateListDrawable.addState(StateSet.WILD_CARD, defaultState);
                    } else if(theme.has("background")){
                        background = themeResources.getBackgroundDrawable(view.getContext(), theme.getString("background"));
                        applyCornerRadius(view.getContext(), background);
                    }
                    if(this.border != null){
                        border = createBorderDrawable(view, themeResources);
                    }
                } catch (JSONException e) {
                    background = null;
                    border = null;
                    Log.e(TAG, "Invalid theme config. Ignoring background!", e);
                }


                // When both exist, the background is inset by half the border width so its edge
                // lies under the middle of the stroke, which fills the full bounds; with only one
                // layer, that layer is used alone.
                if (background != null && border != null) {
                    LayerDrawable backgroundLayer = new LayerDrawable(new Drawable[]{background, border});
                    backgroundLayer.setLayerInset(0, halfBorderWidth, halfBorderWidth, halfBorderWidth, halfBorderWidth);
                    background = backgroundLayer;
                } else if(background == null){
                    background = border;
                }

                ViewUtils.setBackgroundCompat(view, background);
            }
        }
    }

    public void applyClickable(View v) {
        OnClickBinder.setReportClicks(v, clickable);
    }


    /**
     * Only a PaintDrawable takes per-corner radii here; any other drawable, or null, keeps square
     * corners and a warning is logged.
     */
    private void applyCornerRadius(Context context, Drawable background) {
        if (hasCornerRadius()) {
            if (background != null && background instanceof PaintDrawable) {
                PaintDrawable paintDrawable = (PaintDrawable) background;
                paintDrawable.setCornerRadii(cornerRadii(context));
            } else {
                Log.w(TAG, "Corner radius is only supported when background is a color");
            }
        }
    }

    private boolean hasCornerRadius() {
        return cornerTopLeft != 0 || cornerTopRight != 0 || cornerBottomLeft != 0 || cornerBottomRight != 0;
    }

    /**
     * Returns the eight values RoundRectShape and PaintDrawable expect, an x and a y radius per
     * corner, clockwise from the top left; a 4 dp top left radius fills the first two slots with
     * dpToPx of 4.
     */
    private float[] cornerRadii(Context context) {
        float topLeft = ViewUtils.dpToPx(context, cornerTopLeft);
        float topRight = ViewUtils.dpToPx(context, cornerTopRight);
        float bottomRight = ViewUtils.dpToPx(context, cornerBottomRight);
        float bottomLeft = ViewUtils.dpToPx(context, cornerBottomLeft);
        return new float[]{
                topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft
        };
    }

    /**
     * Only the first style applied to a view is stored under this key; later apply calls leave it
     * unchanged.
     */
    private void tagView(View view) {
        if(view.getTag(R.id.dynamic_view_attributes) == null){
            view.setTag(R.id.dynamic_view_attributes, this);
        }
    }

    protected String getName() {
        return name;
    }

    public void putTheme(String key, String value) throws JSONException {
        if(theme == null){
            theme = new JSONObject();
        }
        theme.put(key, value);
    }

    /**
     * Creating the border here makes applyBackground draw one even with no theme; width is later
     * read with optInt, so a numeric string such as 3 works.
     */
    public void putBorder(String key, String value) throws JSONException {
        if(border == null){
            border = new JSONObject();
        }
        border.put(key, value);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
