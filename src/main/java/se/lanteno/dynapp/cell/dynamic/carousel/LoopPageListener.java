package se.lanteno.dynapp.cell.dynamic.carousel;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * This is a listener that detects when a pager scrolls to its last or first page and re-positions it
 * to the other end to make it look like the pager loops seamlessly.
 */
public class LoopPageListener extends ViewPager.SimpleOnPageChangeListener  {

	private final PagerAdapter adapter;
	private final ViewPager pager;

	/**
	 * Last value passed to onPageScrollStateChanged(), compared with SCROLL_STATE_SETTLING in onPageSelected().
	 */
	private int scrollState;

	public LoopPageListener(ViewPager pager, PagerAdapter adapter) {
		this.pager = pager;
		this.adapter = adapter;
	}

	//
	// On page changed -- schedule a jump to the opposite end.
	//
	@Override
	public void onPageSelected(int position) {
		// jump logic is only performed on settling to avoid interference when the user is swiping
		if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
			// Position 0 is the copy of the last item, so it jumps to count - 2; the last position
			// is the copy of the first, so it jumps to 1. E.g. count 5: 0 goes to 3, 4 goes to 1.
			if (position == 0) {
				// schedule a jump to the end
				pager.postDelayed(new Runnable() {
					@Override public void run() {
						// The jump waits 250 ms and is not animated, so the settle finishes first
						// and the swap between identical cells is not seen.
						pager.setCurrentItem(adapter.getCount() - 2, false);
					}
				}, 250);
			}
			else if (position == adapter.getCount() - 1) {
				// schedule a jump to the beginning
				pager.postDelayed(new Runnable() {
					@Override public void run() {
						pager.setCurrentItem(1, false);
					}
				}, 250);
			}
		}		
	}

	//
	// Remember scroll state
	//
	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
	}
}
