/*
 * Pages a fixed list of ListViews, one per room, and keeps their scroll positions aligned.
 * instantiateItem adds a page's list to the container and returns the list itself as the page key,
 * which isViewFromObject compares and destroyItem removes. All pages share one saved position and
 * offset. restoreAllScrollStates records the current page's first visible row and its top offset,
 * then applies them to every list.
 */
package se.lanteno.dynapp.view.booking;

import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Simple paging adapter. Each page holds a ListView.
 *
 */
public class BookingPagerAdapter extends PagerAdapter {

    private ArrayList<ListView> pages;
    private int firstVisiblePosition = -1;
    private int firstVisibleOffset = -1;

    public BookingPagerAdapter(ArrayList<ListView> pages) {
        this.pages = pages;
    }

    // Adds the list of the given page to the container
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ListView lv = null;
        if (pages != null) {
            lv = pages.get(position);
            container.addView(lv);
        }
        return lv;
    }

    // Removes the page's view from the container
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // Number of pages
    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    public void saveScrollState(int p) {
        ListView lv = pages.get(p);
        firstVisiblePosition = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        // An empty list has no first child, so the offset falls back to 0.
        firstVisibleOffset = (v == null) ? 0 : v.getTop();
    }

    public void restoreScrollState(ListView lv) {
        lv.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
    }

    public void restoreAllScrollStates(ViewPager pager) {
        saveScrollState(pager.getCurrentItem());
        for(ListView lv : pages) {
            restoreScrollState(lv);
        }
    }

}
