/*
 * A one-column business card that inflates its layout into this view and themes it in one pass.
 * bindViews sets the card background directly through the theme, then styles the title, name,
 * address, phone, email and web fields through a ThemeViewStyler bound to the inflated root.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

/**
 * PageBusinessCardOneColumn is a View that display contact information in a
 * business card like style.
 * 
 */
public class PageBusinessCardOneColumn extends FrameLayout {

    public PageBusinessCardOneColumn(Context context) {
        super(context);
        initView(context);
    }

    public PageBusinessCardOneColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PageBusinessCardOneColumn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * With attachToRoot true, inflate returns this view itself as the root, so the styler below
     * searches this view's children.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(AppResources.LayoutIds.page_business_card_one_col_layout, this, true);

        bindViews(context, rootView);
    }

    /**
     * Unlike the two-column card, no line views get a background here. The same key groups apply:
     * address and phone fields share "businessCardInfo", and email and web share
     * "businessCardWebInfo".
     */
    private void bindViews(Context context, View rootView) {
        ThemeResources theme = ThemeManager.getTheme(context);
        ThemeViewStyler themeStyler = new ThemeViewStyler(context, theme, rootView);
        // The background is applied through the theme directly because the styler is used only for
        // text views here.
        theme.applyBackground(context, findViewById(AppResources.IdRes.actionView), "businessCardBackground");
        themeStyler.setTextViewStyle(AppResources.IdRes.title, "businessCardTitle");
        themeStyler.setTextViewStyle(AppResources.IdRes.name, "businessCardName");
        themeStyler.setTextViewStyle(AppResources.IdRes.streetAddress, "businessCardInfo");
        themeStyler.setTextViewStyle(AppResources.IdRes.address, "businessCardInfo");
        themeStyler.setTextViewStyle(AppResources.IdRes.phone, "businessCardInfo");
        themeStyler.setTextViewStyle(AppResources.IdRes.mobile, "businessCardInfo");
        themeStyler.setTextViewStyle(AppResources.IdRes.email, "businessCardWebInfo");
        themeStyler.setTextViewStyle(AppResources.IdRes.web, "businessCardWebInfo");
    }
}
