/*
 * A CenterCell that keeps the centre cell layout but replaces its theming with the centre grid
 * title and subtitle keys.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

/**
 * GridCellCenter is a CenterCell styled with the center grid theme keys.
 * 
 */
public class GridCellCenter extends CenterCell {

	public GridCellCenter(Context context) {
		super(context);
	}
	
	public GridCellCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridCellCenter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * super.applyTheme is not called, so only these two styles are applied by this method and any
	 * theming the parent's version would do is skipped.
	 */
	@Override
	protected void applyTheme(ThemeResources binder) {
        ThemeViewStyler themeStyler = new ThemeViewStyler(this.getContext(), binder, this);
        themeStyler.setTextViewStyle(AppResources.IdRes.title, "centerGridTitle");
        themeStyler.setTextViewStyle(AppResources.IdRes.subtitle, "centerGridSubtitle");
	}
}
