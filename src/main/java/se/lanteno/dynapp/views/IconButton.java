/*
 * A radio button that only stores an icon drawable for other code to draw, read back through
 * getIcon.
 */
package se.lanteno.dynapp.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.Gravity;

public class IconButton extends AppCompatRadioButton {

    private Drawable icon;

    public IconButton(Context context) {
        super(context);
    }

    public void setIconDrawable(Drawable drawable) {
        // Centre gravity makes a bitmap draw at its own size in the middle of larger bounds
        // instead of stretching to fill them.
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).setGravity(Gravity.CENTER);
        }
        this.icon = drawable;
    }

    public Drawable getIcon() {
        return icon;
    }

}
