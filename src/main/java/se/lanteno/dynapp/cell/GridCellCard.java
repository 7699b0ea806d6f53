/*
 * A FrameLayout grid card that inflates its layout when constructed and gives its title and
 * subtitle the grid card theme styles.
 */
package se.lanteno.dynapp.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;

/**
 * Every constructor ends in initView, so styling happens once, at construction.
 */
public class GridCellCard extends FrameLayout {

	public GridCellCard(Context context) {
		super(context);
		initView();
	}
	
	public GridCellCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public GridCellCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		inflater.inflate(AppResources.LayoutIds.gridcellcard_layout, this, true);		
		bindStyles();
	}

	/**
	 * This method fetches the theme itself rather than taking it as a parameter, and it must run
	 * after inflation since the styler finds the title and subtitle by id.
	 */
	private void bindStyles() {
		ThemeResources binder = ThemeManager.getTheme(getContext());
        ThemeViewStyler themeStyler = new ThemeViewStyler(this.getContext(), binder, this);
        themeStyler.setTextViewStyle(AppResources.IdRes.title, "gridCardTitle");
        themeStyler.setTextViewStyle(AppResources.IdRes.subtitle, "gridCardSubtitle");
	}
}
