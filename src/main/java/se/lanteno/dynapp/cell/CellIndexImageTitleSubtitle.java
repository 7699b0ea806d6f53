/*
 * A TitledCell that uses the index, image, title and subtitle layout and adds theming for the
 * index label. The base class does its own theming first, and this class then styles the extra
 * index view with the title font and table text colour.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;

/**
 * CellIndexImageTitleSubtitle is a View that comprises an index label, image
 * view, a title label, and a subtitle label.
 * 
 */
public class CellIndexImageTitleSubtitle extends TitledCell {

    public CellIndexImageTitleSubtitle(Context context) {
        super(context);
    }

    public CellIndexImageTitleSubtitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellIndexImageTitleSubtitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayout() {
        return AppResources.LayoutIds.cellindeximagetitlesubtitle_layout;
    }

    @Override
    protected void applyTheme(ThemeResources binder) {
        // The inherited theming runs first, so the index styling below is applied on top of the
        // base styles.
        super.applyTheme(binder);
        TextView indexView = (TextView) findViewById(AppResources.IdRes.index);
        // The index view is looked up by id and may be absent from the layout, in which case the
        // view is left unstyled.
        if (indexView != null) {
            binder.applyFont(indexView, "title");
            // The colour is set only when the theme defines "tableText", so a theme without it
            // keeps the layout's own text colour.
            if (binder.hasColor("tableText")) {
                indexView.setTextColor(binder.getColorOrDefault("tableText"));
            }
        }
    }
}
