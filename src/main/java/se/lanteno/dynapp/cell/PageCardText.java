/*
 * A flip card page showing text on its rear face, which applies the text theming on top of the
 * inherited card theming.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import se.lanteno.dynapp.AppResources;

public class PageCardText extends FlipCard {

    public PageCardText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageCardText(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return AppResources.LayoutIds.page_card_text_layout;
    }

    @Override
    protected void applyTheme() {
        // The inherited theming runs first, so the rear text styles below override it where they
        // overlap. The theme field comes from FlipCard.
        super.applyTheme();

        View background = findViewById(AppResources.IdRes.reartextContainer);
        // Each rear view is optional; if either id is not in the layout, that part is skipped.
        if (background != null) {
            theme.applyBackground(getContext(), background, "cardTextViewBackground");
        }

        TextView textView = (TextView) findViewById(AppResources.IdRes.reartext);
        if (textView != null) {
            theme.applyFont(textView, "cardTextView");
            textView.setTextColor(theme.getColorOrDefault("cardTextView"));
        }
    }
}
