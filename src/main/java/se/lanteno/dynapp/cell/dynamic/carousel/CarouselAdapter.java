package se.lanteno.dynapp.cell.dynamic.carousel;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * This is the adapter used for a carousel.
 * 
 * The ViewPager that implements the paging in a carousel is true to its name a pager designed to show and swipe
 * between a number of pages. It shows one item at a time and is not really designed for continuous swiping in
 * either direction.
 * 
 * To work around this we add two items; a duplicate of the last cell at its beginning and a duplicate of the
 * first cell at its end. Then a pager is ejected (jumped) from the end or the beginning.
 */
public class CarouselAdapter extends PagerAdapter implements CellDataSource.DataChangedListener {
	private final CellDataSource dataSource;
	/**
	 * Duplicates are ignored so each listener is triggered once per change.
	 */
	private final List<TriggerListener> listeners = new ArrayList<>();
	
	public CarouselAdapter(Context context, String source, String skin) { 
		this.dataSource = new CellDataSource(this, context, source, skin);
	}
	
	public void addListener(TriggerListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// position indexes the padded list, so 0 and getCount() - 1 are the duplicate cells.
		ContentNode item = dataSource.getItems().get(position);
		View v = dataSource.createView(item, "cell", container);
		dataSource.bindCell(v, item);
		attachClick(v, position);
		
		// The view is both added to the container and returned as the page key; isViewFromObject
		// relies on that identity.
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return dataSource.getCount();
	}

	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void onChanged() {
		// The pager is notified before the listeners, so a listener that sets the current item
		// sees the new count.
		notifyDataSetChanged();
		for (TriggerListener listener : listeners)
			listener.onTrigger(dataSource.getJson());
	}

	private void attachClick(View v, final int position) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The action is looked up at click time, so it comes from the loader's current
				// data.
				dataSource.getAction(position).perform(v.getContext());
			}
		});
	}
	
	/**
	 * Notified with the collection configuration whenever the carousel data has changed.
	 * 
	 * AutoAdvancer is a kind of trigger handler.
	 */
	public static interface TriggerListener {
		void onTrigger(JSONObject json);
	}
}
