/*
 * A picker row that themes its two standard text views and can take a state background key from
 * XML. Construction inflates the layout, reads the dynappBackground attribute when attributes are
 * given, and then calls bindStyles with the current theme, so the key is known before styling.
 * bindStyles is public and can be called again with another theme.
 */
package se.lanteno.dynapp.cell;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

/**
 * PickerCell shows a title and a subtitle, with an optional state background
 * taken from the <code>dynappBackground</code> attribute.
 * 
 */
public class PickerCell extends LinearLayout {

    /**
     * Theme key for the state background. It stays null when the view is built in code or the
     * attribute is not set.
     */
    private String backgroundKey;

    public PickerCell(Context context) {
        super(context);
        // Code-built instances have no attributes, so no background key is read.
        initView(null);
    }

    public PickerCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    /**
     * The three-argument LinearLayout constructor exists only from API 11, hence the annotation.
     */
    @TargetApi(11)
    public PickerCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        inflater.inflate(AppResources.LayoutIds.picker_cell_layout, this, true);

        if (attrs != null) {
            final TypedArray array = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.PickerCell);
            this.backgroundKey = array.getString(AppResources.Styleable.PickerCell_dynappBackground);
            // The TypedArray is recycled right after its one value is read, as the platform
            // requires for styled attributes.
            array.recycle();
        }

        ThemeResources theme = ThemeManager.getTheme(getContext());
        bindStyles(theme);
    }

    public void bindStyles(ThemeResources binder) {
        ThemeViewStyler themeStyler = new ThemeViewStyler(this.getContext(), binder, this);
        themeStyler.setTextViewStyle(android.R.id.text1, "pickerTitle");
        themeStyler.setTextViewStyle(android.R.id.text2, "pickerSubtitle");

        // Without a key, the state background is skipped and the layout's own background stays.
        if (backgroundKey != null) {
            binder.applyStateBackground(getContext(), this, backgroundKey);
        }
    }
}
