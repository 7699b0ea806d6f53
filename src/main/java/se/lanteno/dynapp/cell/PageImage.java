/*
 * A page with an image, title, caption and toolbar. The layout is inflated once, the theme is kept
 * in a field, and then title, caption and toolbar are styled from it.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;

/**
 * PageImage is a dynapp page that displays an image with a title, a caption
 * and a toolbar.
 * 
 */
public class PageImage extends FrameLayout {

    /**
     * Holds the theme from ThemeManager. It is set in initView before applyTheme reads it.
     */
    private ThemeResources binder;

    public PageImage(Context context) {
        super(context);
        initView(context);
    }

    public PageImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(AppResources.LayoutIds.page_image_layout, this, true);

        // This assignment must come before applyTheme, which uses binder without a null check.
        this.binder = ThemeManager.getTheme(context);

        applyTheme();
    }

    private void applyTheme() {
        // The title view gets both a background and a text style. Title, caption and toolbar must
        // all exist in the layout, since no lookup here is null-checked.
        binder.applyBackground(getContext(), findViewById(AppResources.IdRes.title), "pageTitleBackground");

        TextView title = (TextView) findViewById(AppResources.IdRes.title);
        binder.applyFont(title, "pageTitle");
        title.setTextColor(binder.getColorOrDefault("pageTitle"));

        TextView caption = (TextView) findViewById(AppResources.IdRes.caption);
        binder.applyFont(caption, "pageCaption");
        caption.setTextColor(binder.getColorOrDefault("pageCaption"));

        binder.applyBackground(getContext(), findViewById(AppResources.IdRes.toolbar), "pageToolbarBackground");
    }
}
