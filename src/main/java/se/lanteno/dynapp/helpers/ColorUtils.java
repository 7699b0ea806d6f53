package se.lanteno.dynapp.helpers;

import android.graphics.Color;

import se.lanteno.dynapp.ViewUtils;

/**
 * Colour arithmetic for theme tints.
 */
public class ColorUtils {

    /** The colour with its HSV value lowered by the given fraction (0.1f = 10 % darker). */
    public static int darken(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * (1f - amount);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** True when dark text and icons read best on the colour. */
    public static boolean isLight(int color) {
        return !ViewUtils.isDarkColor(color);
    }

    /** The colour with the given alpha (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
