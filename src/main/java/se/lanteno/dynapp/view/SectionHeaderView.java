/*
 * Section header frame whose title TextView, found among its children by AppResources.IdRes.title,
 * is looked up on the first applyStyle() call. That view then receives the background tint, the
 * theme font and, when the theme has one, the theme color.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;

public class SectionHeaderView extends FrameLayout {

    /**
     * Null until applyStyle() runs; before then setTitle() does nothing and getTitle() returns an
     * empty string.
     */
    private TextView titleView;

    public SectionHeaderView(Context context) {
        super(context);
        initViews();
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    
    @TargetApi(21)
    public SectionHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }
    
    private void initViews() {
    }


    public void applyStyle(ThemeResources styler, Drawable backgroundTint) {
        if (titleView == null)
        {
            titleView = (TextView) findViewById(AppResources.IdRes.title);
        }
        // The tint goes on the title view, not on the header frame itself.
        ViewUtils.setBackgroundCompat(titleView, backgroundTint);
        styler.applyFont(titleView, "tableSectionHeaderText");

        // Without a tableSectionHeaderText color the text keeps its current color, while the font
        // is applied regardless.
        if (styler.hasColor("tableSectionHeaderText")) {
            titleView.setTextColor(styler.getColorOrDefault("tableSectionHeaderText"));
        }
    }

    public void setTitle(String title)
    {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public String getTitle()
    {
        return titleView != null ? titleView.getText().toString() : "";
    }
}
