/*
 * A contact page in business card form. Each constructor inflates the card layout into this view
 * and then themes it: three views get theme backgrounds and each contact field gets a font and
 * text colour. Backgrounds go straight through ThemeResources, and text goes through the bindText
 * helper, which looks up each field by id.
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
 * PageBusinessCard is a View that display contact information in a business
 * card like style.
 * 
 */
public class PageBusinessCard extends FrameLayout {

    public PageBusinessCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }

    public PageBusinessCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public PageBusinessCard(Context context) {
        super(context);
        this.initView(context);
    }

    /**
     * Styling comes after inflation because every themed view is found by id in the inflated
     * layout.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(AppResources.LayoutIds.page_business_card_layout, this, true);
        this.bindStyles(context);
    }

    /**
     * Both line views share "businessCardLine", the four address and phone fields share
     * "businessCardInfo", and email and web share "businessCardWebInfo", so one theme entry
     * changes each group.
     */
    private void bindStyles(Context context) {
        ThemeResources binder = ThemeManager.getTheme(context);
        binder.applyBackground(context, findViewById(AppResources.IdRes.actionView), "businessCardBackground");
        binder.applyBackground(context, findViewById(AppResources.IdRes.line1), "businessCardLine");
        binder.applyBackground(context, findViewById(AppResources.IdRes.line2), "businessCardLine");
        bindText(binder, AppResources.IdRes.title, "businessCardTitle");
        bindText(binder, AppResources.IdRes.name, "businessCardName");
        bindText(binder, AppResources.IdRes.streetAddress, "businessCardInfo");
        bindText(binder, AppResources.IdRes.address, "businessCardInfo");
        bindText(binder, AppResources.IdRes.phone, "businessCardInfo");
        bindText(binder, AppResources.IdRes.mobile, "businessCardInfo");
        bindText(binder, AppResources.IdRes.email, "businessCardWebInfo");
        bindText(binder, AppResources.IdRes.web, "businessCardWebInfo");
    }

    /**
     * There is no null check here, so every id passed in must resolve to a TextView in the
     * inflated layout. The colour is set even when the theme has no entry for the key, taking
     * whatever getColorOrDefault returns.
     */
    private void bindText(ThemeResources binder, int id, String key) {
        TextView textView = (TextView) findViewById(id);
        binder.applyFont(textView, key);
        textView.setTextColor(binder.getColorOrDefault(key));
    }
}
