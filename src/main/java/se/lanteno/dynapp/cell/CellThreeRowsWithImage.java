/*
 * A RelativeLayout cell that inflates its own layout and then themes a title and three detail
 * rows. Each constructor calls initView, which inflates the layout into this view and only
 * afterwards styles the inflated children through a ThemeViewStyler, using the theme that
 * ThemeManager returns for the context.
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
 * CellThreeRowsWithImage is a View that comprises an image view, a title row
 * and three detail rows.
 * 
 */
public class CellThreeRowsWithImage extends RelativeLayout {	

	public CellThreeRowsWithImage(Context context) {
		super(context);
		initView();
	}
	
	public CellThreeRowsWithImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CellThreeRowsWithImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Inflation must finish before bindStyles, because the styler looks up the title and detail
	 * views by id inside this view.
	 */
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		inflater.inflate(AppResources.LayoutIds.cellthree_rows_with_image_layout, this, true);

		ThemeResources theme = ThemeManager.getTheme(getContext());
		bindStyles(theme);
	}

	/**
	 * This method is protected and runs from the constructor, so an override in a subclass runs
	 * before that subclass's own fields are initialised. All three detail rows share the
	 * "threeRowsSubtitle" style.
	 */
	protected void bindStyles(ThemeResources binder) {
        ThemeViewStyler themeStyler = new ThemeViewStyler(this.getContext(), binder, this);
        themeStyler.setTextViewStyle(AppResources.IdRes.title, "threeRowsTitle");
        themeStyler.setTextViewStyle(AppResources.IdRes.detail1, "threeRowsSubtitle");
        themeStyler.setTextViewStyle(AppResources.IdRes.detail2, "threeRowsSubtitle");
        themeStyler.setTextViewStyle(AppResources.IdRes.detail3, "threeRowsSubtitle");
	}
}
