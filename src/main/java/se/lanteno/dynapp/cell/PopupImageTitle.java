/*
 * A vertical popup cell with an image and a title. It inflates its layout, then themes an optional
 * background and title with the same "popup" and "popupTitle" keys the default popup uses.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;

public class PopupImageTitle extends LinearLayout {
 
    public PopupImageTitle(Context context) {
        super(context);
        initView(context);
    }

    public PopupImageTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PopupImageTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.popup_cell_image_title, this, true);
        // The orientation is set in code, so the inflated children stack vertically whatever the
        // XML says about this root.
        setOrientation(VERTICAL);
        bindStyles(ThemeManager.getTheme(context));
    }

    /**
     * Each view is styled only when the layout contains it. Unlike the default popup there is no
     * subtitle, so only background and title are themed.
     */
    private void bindStyles(ThemeResources binder) {
        View background = findViewById(AppResources.IdRes.background);
        if (background != null) {
            binder.applyBackground(getContext(), background, "popup");
        }

        TextView title = (TextView) findViewById(AppResources.IdRes.title);
        if (title != null) {
            // As in the default popup, the colour comes before the font and both read
            // "popupTitle".
            title.setTextColor(binder.getColorOrDefault("popupTitle"));
            binder.applyFont(title, "popupTitle");
        }
    }

}
