package se.lanteno.dynapp.cell.dynamic.carousel;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;

/**
 * This is what users really see as a carousel.
 * 
 * Besides a ViewPager this wraps a custom view paging indicator.
 */
public class CarouselView extends FrameLayout {
	private final ViewPager pager;
	private PageIndicator indicator;
	
	public CarouselView(Context context) {
		super(context);
		pager = new ViewPager(context);
		pager.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		addView(pager);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// indicator exists only after addPageIndicator has been called.
		if (indicator != null) 
			indicator.detach();
	}
	
	/* **********************************************************************
	 * Some view and pager object wrappers.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) { 
		// The touch listener goes on the pager, which fills this frame and receives the touches.
		pager.setOnTouchListener(l);
	}
	
	/**
	 * This automatically attaches a LoopPageListener when a new adapter is set.
	 */
	public void setAdapter(PagerAdapter adapter) {
		pager.setAdapter(adapter);
		
		pager.clearOnPageChangeListeners();
		
		// A new LoopPageListener is created per adapter because it keeps that adapter to read its
		// count.
		pager.addOnPageChangeListener(new LoopPageListener(pager, adapter));
	}
	
	public void setCurrentItem(int item, boolean animated) {
		pager.setCurrentItem(item, animated);
	}
	
	public int getCurrentItem() {
		return pager.getCurrentItem();
	}

	/**
	 * Create and add a PageIndicator to this carousel.
	 * NOTE: an adapter must be set before creating an indicator
	 */
	public void addPageIndicator(Context context) {
		
		LinearLayout container = new LinearLayout(context);
		// Spans the width at the bottom; added after the pager, so the FrameLayout draws it on
		// top.
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		container.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		int pad = ViewUtils.dpToPx(context, 8);
		container.setPadding(pad, pad, pad, pad);

		// PageIndicator throws IllegalArgumentException if the pager has no adapter yet.
		indicator = new PageIndicator(context, container, pager);
		
		ThemeResources theme = ThemeManager.getTheme(context);
		indicator.setNormalColor(theme.getColorOrDefault("pageControl"));
		indicator.setSelectedColor(theme.getColorOrDefault("pageControlSelected"));

		// listen for added/removed data elements to set correct page count
		pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() {
				super.onChanged();
				// NOTE: subtracting by two to remove the head/tail list pad items
				indicator.setPageCount(pager.getAdapter().getCount() - 2);
				indicator.refresh();
			}
		});
		
		addView(container);
	}
}
