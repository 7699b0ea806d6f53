/*
 * A grid cell with three labels that is inflated and themed in each constructor. The title gets
 * the "gridCellTitle" style, and the top label and subtitle share the "gridCellSubtitle" style,
 * all applied through a ThemeViewStyler after the layout is attached to this view.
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
 * GridCellLondon has three labels, where the title has a title style, and the 
 * other two a subtitle style.
 *
 */
public class GridCellLondon extends RelativeLayout {
	private static final String TAG = GridCellLondon.class.getSimpleName();
	
	public GridCellLondon(Context context) {
		super(context);
		initView();
	}
	
	public GridCellLondon(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public GridCellLondon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();		
	}

	/**
	 * Inflating first is required because the styler finds the labels by id in the inflated views.
	 */
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		inflater.inflate(AppResources.LayoutIds.gridcelllondon_layout, this, true);

		ThemeResources binder = ThemeManager.getTheme(getContext());
		bindStyles(binder);
	}

	/**
	 * The top label and the subtitle share one key, so a single theme entry styles both.
	 */
	private void bindStyles(ThemeResources binder) {
		final String subtitleKey = "gridCellSubtitle";
		ThemeViewStyler themeStyler = new ThemeViewStyler(this.getContext(), binder, this);
		themeStyler.setTextViewStyle(AppResources.IdRes.topLabel, subtitleKey);
		themeStyler.setTextViewStyle(AppResources.IdRes.title, "gridCellTitle");
		themeStyler.setTextViewStyle(AppResources.IdRes.subtitle, subtitleKey);
	}	
}
