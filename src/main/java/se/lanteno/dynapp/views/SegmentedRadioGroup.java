/*
 * Styles the child buttons of a radio group as one segmented control. Stroke width and the title
 * and tint colours are read from the theme once at construction. updateButtonStyles, run after
 * inflation, gives the first, middle and last children their own shapes for the group's
 * orientation and overlaps neighbours by one stroke width. Each button gets a text colour list and
 * a background state list that layers its icon, recoloured to match the checked state.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;

public class SegmentedRadioGroup extends RadioGroup {

    /**
     * One dp in pixels, used both as the outline stroke and as the overlap between neighbouring
     * buttons.
     */
    private int strokeWidth;
    private int titleColor;
    private int tintColor = Color.WHITE;

    public SegmentedRadioGroup(Context context) {
        super(context);
        loadThemeValues();
    }

    private void loadThemeValues() {
        strokeWidth = ViewUtils.dpToPx(getContext(), 1);
        ThemeResources themeResources = ThemeManager.getTheme(getContext());
        titleColor = themeResources.getColorOrDefault("title");
        tintColor = themeResources.getColorOrDefault("tint");
    }

    /**
     * Only onFinishInflate calls this here, so buttons added in code need an explicit call.
     * Children must be Buttons with RadioGroup layout params, or the casts throw.
     */
    public void updateButtonStyles() {

        // Two or more children get first, middle and last shapes; exactly one gets the default
        // shape; zero children leaves nothing to do.
        int l = super.getChildCount();
        if (l > 1) {

            View view = getChildAt(0);
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            LayoutParams newLayoutParams = new LayoutParams(layoutParams.width,
                    layoutParams.height, layoutParams.weight);
            if (getOrientation() == HORIZONTAL) {
                // A negative trailing margin on the first and middle children pulls the next
                // button back by one stroke width, so neighbouring outlines overlap into a single
                // line; the last child keeps its params, so nothing overhangs the group's end.
                newLayoutParams.setMargins(0, 0, -strokeWidth, 0);
            } else {
                newLayoutParams.setMargins(0, 0, 0, -strokeWidth);
            }
            view.setLayoutParams(newLayoutParams);

            if (getOrientation() == HORIZONTAL) {
                applyStateDrawables(getChildAt(0), AppResources.drawable.radio_checked_left,
                        AppResources.drawable.radio_unchecked_left);
            } else {
                applyStateDrawables(getChildAt(0), AppResources.drawable.radio_checked_top,
                        AppResources.drawable.radio_unchecked_top);
            }

            // Covers indices 1 to l-2, so with two children it runs zero times and they are simply
            // first and last. Vertical middles share the checked shape but use their own unchecked
            // one.
            for (int i = 1; i < l - 1; i++) {
                if (getOrientation() == HORIZONTAL) {
                    applyStateDrawables(getChildAt(i), AppResources.drawable.radio_checked_middle,
                            AppResources.drawable.radio_unchecked_middle);
                } else {
                    applyStateDrawables(getChildAt(i),
                            AppResources.drawable.radio_checked_middle,
                            AppResources.drawable.radio_unchecked_middle_vertical);
                }
                view = getChildAt(i);
                layoutParams = (LayoutParams) view.getLayoutParams();
                newLayoutParams = new LayoutParams(layoutParams.width,
                        layoutParams.height, layoutParams.weight);
                if (getOrientation() == HORIZONTAL) {
                    newLayoutParams.setMargins(0, 0, -strokeWidth, 0);
                } else {
                    newLayoutParams.setMargins(0, 0, 0, -strokeWidth);
                }
                view.setLayoutParams(newLayoutParams);
            }

            if (getOrientation() == HORIZONTAL) {
                applyStateDrawables(getChildAt(l - 1),
                        AppResources.drawable.radio_checked_right,
                        AppResources.drawable.radio_unchecked_right);
            } else {
                applyStateDrawables(getChildAt(l - 1),
                        AppResources.drawable.radio_checked_bottom,
                        AppResources.drawable.radio_unchecked_bottom);
            }

        } else if (l == 1) {
            applyStateDrawables(getChildAt(0), AppResources.drawable.radio_checked_default,
                    AppResources.drawable.radio_unchecked_default);
        }

    }

    @SuppressWarnings("deprecation")
    private void applyStateDrawables(View view, int idChecked, int idUnchecked) {
        // Entries match in order: pressed wins whatever the checked state, giving gray; otherwise
        // unchecked text is titleColor and checked text is tintColor, set against the title-filled
        // checked shape.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, new int[]{
                -android.R.attr.state_pressed,
                -android.R.attr.state_checked}, new int[]{
                -android.R.attr.state_pressed, android.R.attr.state_checked}};
        int[] colors = new int[]{Color.GRAY, titleColor, tintColor
        };
        ColorStateList csl = new ColorStateList(states, colors);
        Button b = (Button) view;
        b.setTextColor(csl);

        Drawable icon;
        if (b instanceof IconButton) {
            icon = ((IconButton) b).getIcon();
        } else {
            icon = null;
        }

        Resources resources = getResources();
        // mutate gives these drawables their own state, so the colour and stroke set below don't
        // spread to other users of the same resources. Both resources must be GradientDrawables:
        // checked ones are filled with titleColor, unchecked ones outlined in it.
        Drawable checked = resources.getDrawable(idChecked).mutate();
        Drawable unchecked = resources.getDrawable(idUnchecked).mutate();

        ((GradientDrawable) checked).setColor(titleColor);

        ((GradientDrawable) unchecked).setStroke(strokeWidth, titleColor);

        // The icon is tinted like the text: titleColor when unchecked, tintColor when checked.
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[]{-android.R.attr.state_checked},
                layerIcon(unchecked, icon, titleColor));
        listDrawable.addState(new int[]{android.R.attr.state_checked},
                layerIcon(checked, icon, tintColor));
        ViewUtils.setBackgroundCompat(view, listDrawable);
    }

    /**
     * Without an icon the background is returned as is; bitmap icons are replaced by a recoloured
     * copy, while other drawables are layered unchanged.
     */
    private Drawable layerIcon(Drawable drawable, Drawable icon, int color) {
        if (icon != null) {
            LayerDrawable ld = new LayerDrawable(new Drawable[]{drawable,
                    icon instanceof BitmapDrawable ? tintBitmap(
                            (BitmapDrawable) icon, color) : icon});
            return ld;
        }
        return drawable;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateButtonStyles();
    }

    /**
     * SRC_ATOP paints the colour only where the bitmap has pixels, keeping their alpha, so the
     * result is a solid silhouette in that colour. A new bitmap per call leaves the original
     * untouched.
     */
    private Drawable tintBitmap(BitmapDrawable icon, int color) {
        Bitmap result;
        Bitmap bitmap = icon.getBitmap();
        result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);
        c.drawBitmap(bitmap, 0, 0, paint);
        BitmapDrawable tintIcon = new BitmapDrawable(getResources(), result);
        tintIcon.setBounds(icon.getBounds());
        tintIcon.setGravity(Gravity.CENTER);
        return tintIcon;
    }

}
