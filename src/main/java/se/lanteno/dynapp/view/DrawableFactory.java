/*
 * Contract for building a Drawable from a width, height and color.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;

public interface DrawableFactory {
    public Drawable createDrawable(int width, int height, int color);
}
