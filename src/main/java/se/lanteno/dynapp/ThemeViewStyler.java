/*
 * Applies theme colors, fonts and images to views. Instance methods find children of one root view
 * by id, and static helpers build background drawables and list dividers. Switches are tinted
 * through ColorStateLists built from theme colors.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import se.lanteno.dynapp.helpers.ColorUtils;

public class ThemeViewStyler {

    private static final String TAG = ThemeViewStyler.class.getSimpleName();
    private final Context context;
    private final ThemeResources theme;
    private final View rootView;

    public ThemeViewStyler(Context context, ThemeResources theme, View rootView) {
        this.context = context;
        this.theme = theme;
        this.rootView = rootView;
    }

    /**
     * colors must have at least one element, because colors[0] becomes the pressed-state stroke.
     * The pressed state is added before the wildcard because StateListDrawable uses the first
     * matching state, and a wildcard added first would match every state.
     */
    public static Drawable createGradientBackground(GradientDrawable.Orientation orientation, int[] colors, int[] strokeColors, float radius) {
        GradientDrawable background = new GradientDrawable(orientation, colors);
        background.setCornerRadius(radius);

        GradientDrawable strokeBackground = new GradientDrawable(orientation, strokeColors);
        strokeBackground.setCornerRadius(radius);
        strokeBackground.setStroke(1, colors[0]);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, strokeBackground);
        drawable.addState(StateSet.WILD_CARD, background);
        return drawable;
    }

    public static Drawable createRoundedBackground(Context context, int color, int strokeColor, float radius) {
        // A gradient with the same color at both stops yields a solid fill with rounded corners
        // and a 1px stroke.
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { color, color});
        background.setCornerRadius(radius);
        background.setStroke(1, strokeColor);
        return background;
    }

    public static void applyListDivider(Context context, ThemeResources theme, ListView listView) {
        // A tableSeparator color of 0 removes the divider entirely; any other value draws a 1dp
        // line.
        int dividerColor = theme.getColorOrDefault("tableSeparator");
        if (dividerColor != 0) {
            listView.setDivider(new ColorDrawable(dividerColor));
            listView.setDividerHeight(ViewUtils.dpToPx(context, 1));
        } else {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }
    }

    /**
     * colorName also serves as the font key passed to applyFont.
     */
    public void setTextViewStyle(int viewId, String colorName) {
        View view = rootView.findViewById(viewId);
        if (view != null && view instanceof TextView) {
            TextView textView = ((TextView) view);
            textView.setTextColor(theme.getColorOrDefault(colorName));
            theme.applyFont(textView, colorName);
        }
    }

    /**
     * On an IOException the error is logged and the image view keeps its current drawable.
     */
    public void setImageViewStyle(int viewId, String imageName) {
        View view = rootView.findViewById(viewId);
        if (view != null && view instanceof ImageView) {
            ImageView imageView = ((ImageView) view);
            try {
                imageView.setImageDrawable(theme.loadImageDrawable(context, imageName));
            } catch (IOException e) {
                Log.e(TAG, "Could not load image for key: " + imageName, e);
            }
        }
    }

    /**
     * switchColor falls back to the theme's "switch" color. When unchecked, the thumb uses a
     * resource color and the track is black at alpha 0x61. When checked, the thumb is the color
     * fully opaque and the track is the color at alpha 0x80.
     */
    public void styleSwitch(SwitchCompat view, String switchColor) {
        int mainColor = theme.getColorOrDefault("switch");
        int color = theme.getColor(switchColor, mainColor);

        int[][] states = new int[][] {
            new int[] { -android.R.attr.state_checked },  // unchecked
            new int[] { android.R.attr.state_checked }    // checked
        };

        int[] thumbColors = new int[] {
            ContextCompat.getColor(this.context, AppResources.Colors.switch_thumb_unchecked),
            ColorUtils.withAlpha(color, 0xff)
        };

        int[] trackColors = new int[] {
            ColorUtils.withAlpha(Color.BLACK, 0x61),
            ColorUtils.withAlpha(color, 0x80)
        };

        ColorStateList thumbList = new ColorStateList(states, thumbColors);
        ColorStateList trackList = new ColorStateList(states, trackColors);

        // DrawableCompat.wrap lets the tint lists apply on platform versions without native
        // drawable tinting.
        Drawable thumbDrawable = DrawableCompat.wrap(view.getThumbDrawable());
        DrawableCompat.setTintList(thumbDrawable, thumbList);
        view.setThumbDrawable(thumbDrawable);

        Drawable trackDrawable = DrawableCompat.wrap(view.getTrackDrawable());
        DrawableCompat.setTintList(trackDrawable, trackList);
        view.setTrackDrawable(trackDrawable);
    }
}
