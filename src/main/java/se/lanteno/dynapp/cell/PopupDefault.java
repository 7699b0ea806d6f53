/*
 * A popup cell that inflates its layout and themes an optional background, title and subtitle from
 * the "popup" theme keys. Each view is looked up by id and styled only if present, so layouts that
 * omit a part still work.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;

/**
 * All three constructors use the same initView, so inflation and styling run once at construction.
 */
public class PopupDefault extends RelativeLayout {

    public PopupDefault(Context context) {
        super(context);
        initView(context);
    }

    public PopupDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PopupDefault(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.popup_cell, this, true);
        bindStyles(ThemeManager.getTheme(context));
    }

    private void bindStyles(ThemeResources binder) {
        // When the background view is missing, it is skipped and no error occurs.
        View background = findViewById(AppResources.IdRes.background);
        if (background != null) {
            binder.applyBackground(getContext(), background, "popup");
        }

        TextView title = (TextView) findViewById(AppResources.IdRes.title);
        if (title != null) {
            // The colour is set before the font, and both use the same key, so one theme entry
            // covers the title.
            title.setTextColor(binder.getColorOrDefault("popupTitle"));
            binder.applyFont(title, "popupTitle");
        }

        TextView subtitle = (TextView) findViewById(AppResources.IdRes.subtitle);
        // The subtitle follows the same pattern with its own key.
        if (subtitle != null) {
            subtitle.setTextColor(binder.getColorOrDefault("popupSubtitle"));
            binder.applyFont(subtitle, "popupSubtitle");
        }
    }
}
