/*
 * Draws a row of round dots, one per carousel page, inside a given LinearLayout and highlights the
 * dot for the selected pager page. Callers set the colors and a page count, then call refresh,
 * which rebuilds the dots and registers this object as a page change listener on the pager. Pager
 * positions are shifted down by one, so the leading duplicate item maps to no dot.
 */
package se.lanteno.dynapp.cell.dynamic.carousel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.view.ViewPager;
import android.util.StateSet;
import android.view.View;
import android.widget.LinearLayout;

import se.lanteno.dynapp.ViewUtils;

public class PageIndicator implements ViewPager.OnPageChangeListener {
	private int normalColor;
	private int selectedColor;
	private int pageCount;
	/**
	 * Only ever 0 here; onPageSelected() highlights directly without storing, so refresh() re-selects the first
	 * dot.
	 */
	private int currentPage = 0;
	
	private LinearLayout container;
	private ViewPager pager;
	private Context context;
	private int sizeRes;
	private int spacingRes;
	
	public PageIndicator(Context context, LinearLayout container, ViewPager pager) {
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		if (container == null)
			throw new IllegalArgumentException("containerView cannot be null");
		if (pager == null)
			throw new IllegalArgumentException("ViewPager cannot be null");
		if (pager.getAdapter() == null) 
			throw new IllegalArgumentException("ViewPager does not have an adapter set on it.");
		
		this.context = context;
		this.container = container;
		this.pager = pager;
	}
	
	/**
	 * Set number of available pages. Pages are 0-indexed
	 */
	public void setPageCount(int pages) {
		// A count of zero or less makes refresh build no dots and leaves any old dots in place.
		pageCount = pages;
	}
	
	public void setNormalColor(int color) {
		normalColor = color;
	}
	
	public void setSelectedColor(int color) {
		selectedColor = color;
	}
	
	public void refresh() {
		rebuildDots();
		highlightPage(currentPage);
	}
	
	private void rebuildDots() {
		if (container == null || pageCount <= 0)
			return;
		
		// Removing before adding keeps repeated refreshes from registering this listener more than
		// once.
		detach();
		pager.addOnPageChangeListener(this);
		Resources r = context.getResources();
		
		// delete any old dot
		container.removeAllViews();

		for (int i = 0 ; i < pageCount; i++) {
			
			View v = new View(context);
			float density = r.getDisplayMetrics().density;
			// With no size resource set, dots are 10 dp, so a density of 2.0 gives 20 px.
			int size = sizeRes != 0 ? r.getDimensionPixelSize(sizeRes) : (int) (density * 10);
			int spacing = spacingRes != 0 ? r.getDimensionPixelSize(spacingRes) : (int) (density * 10);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// Only dots after the first get a left margin, so the spacing falls between dots and
			// not before the row.
			lp.setMargins(i != 0 ? spacing : 0, 0, 0, 0);

			v.setLayoutParams(lp);					
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_selected }, createDot(selectedColor, size));
			// The selected state uses the selected color, and every other state falls through to
			// the wildcard normal color.
			bg.addState(StateSet.WILD_CARD, createDot(normalColor, size));

			ViewUtils.setBackgroundCompat(v, bg);
			v.setSelected(i == 0);
			
			container.addView(v);
		}
	}
	
	private Drawable createDot(int color, int size) {
		PaintDrawable result = new PaintDrawable(color);
		// For a size of 20, each corner radius is 10, which rounds the square into a circle.
		float r = size / 2;
		RoundRectShape rr = new RoundRectShape(new float[] { r,r,r,r,r,r,r,r}, null, null);
		result.setShape(rr);
		return result;
	}
	
	private void highlightPage(int page) {		
		// highlight current page and de-select others
		if (container != null) {
			for (int i = 0 ; i < container.getChildCount() ; i++) {
				// An out-of-range page, such as -1, leaves every dot unselected.
				Boolean select = i == page;
				container.getChildAt(i).setSelected(select);
			}
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}
	
	/**
	 * Pager position 1 lights dot 0, while position 0, the leading duplicate, gives -1 and lights
	 * no dot.
	 */
	@Override
	public void onPageSelected(int page) {
		// adjust page number to offset the padding item added at the start
		highlightPage(page - 1);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Called from rebuildDots and by CarouselView when it leaves the window.
	 */
	public void detach() {
		pager.removeOnPageChangeListener(this);
	}
}
