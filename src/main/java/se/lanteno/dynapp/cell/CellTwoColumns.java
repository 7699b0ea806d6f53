/*
 * A two-column table cell that inflates its layout in every constructor and then themes it.
 * initView attaches the layout to this view and passes the theme from ThemeManager to bindStyles,
 * which styles four text views and the disclosure indicator by id through a ThemeViewStyler.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

/**
 * Table cell with two columns: a title and a subtitle on the left, a right
 * title and a right subtitle on the right, and a disclosure indicator.
 */
public class CellTwoColumns extends RelativeLayout {

	public CellTwoColumns(Context context) {
		super(context);
		initView();
	}
	
	public CellTwoColumns(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CellTwoColumns(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * The styling step depends on the inflated children, so it comes after inflation.
	 */
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		inflater.inflate(AppResources.LayoutIds.cell_two_column_layout, this, true);
		
		ThemeResources theme = ThemeManager.getTheme(getContext());
		bindStyles(theme);
	}
	
	/**
	 * Each theme key is distinct: left title and subtitle use the table keys, the right column
	 * uses the "right" keys, and the disclosure indicator gets an image style rather than a text
	 * style. As a protected method called from the constructor, any override runs before subclass
	 * fields are set.
	 */
	protected void bindStyles(ThemeResources binder) {
        ThemeViewStyler themeStyler = new ThemeViewStyler(this.getContext(), binder, this);
        themeStyler.setTextViewStyle(AppResources.IdRes.title, "tableText");
        themeStyler.setTextViewStyle(AppResources.IdRes.subtitle, "tableDetail");
        themeStyler.setTextViewStyle(AppResources.IdRes.righttitle, "rightTableText");
        themeStyler.setTextViewStyle(AppResources.IdRes.rightsubtitle, "rightTableDetail");
        themeStyler.setImageViewStyle(AppResources.IdRes.disclosureIndicator, "disclosureIndicator");
	}	
	
}
