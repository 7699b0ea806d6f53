package se.lanteno.dynapp.cell.dynamic.carousel;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Advances the carousel one page per configured period until the user touches it or new data
 * arrives.
 */
public class AutoAdvancer implements CarouselAdapter.TriggerListener {
	private final CarouselView carousel;

	private Timer timer;	// will be created once needed
	private int period;	// advance period in ms, 0 when advancing is off
	
	public AutoAdvancer(CarouselView view) {
		this.carousel = view;
		
		// listen for touches so that auto advancing can be aborted if a user takes over
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) { 
				// Any touch cancels the timer; returning false leaves the event to the pager so
				// swiping still works.
				period = 0;
				stop();
				return false;
			}
		});
		
		// stop advancing while detached and resume when attached again
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View v) {
				if (period > 0 && timer == null) {
					scheduleAdvance(period);
				}
			}
			@Override public void onViewDetachedFromWindow(View v) {
				stop();
			}
		});
	}
	
	@Override
	public void onTrigger(JSONObject config) {
		// Cancel first so repeated triggers never leave two timers running at once.
		stop();
		
		// "period" is in seconds and defaults to 5; e.g. 3 gives 3000 ms. Zero or a negative value
		// disables advancing.
		int delay = config.optInt("period", 5) * 1000;
		period = delay > 0 ? delay : 0;
		// While detached, the attach listener starts advancing once the view is shown again.
		if (delay > 0 && carousel.getWindowToken() != null) {
			scheduleAdvance(delay);
		}
	}

	private void scheduleAdvance(int delay) {
		if (timer == null) {
			// A cancelled Timer cannot be reused, which is why stop() nulls it and a fresh one is
			// made here.
			timer = new Timer(); 
		}
		
		timer.schedule(new AdvanceTask(), delay, delay);
	}
	
	private void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Runs on the Timer thread, so the page change is posted to the UI thread; nothing happens if
	 * the context is not an Activity.
	 */
	private class AdvanceTask extends TimerTask {
		@Override
		public void run() {
			// move paging to next item on UI thread
			if (carousel.getContext() != null && carousel.getContext() instanceof Activity) {
				((Activity) carousel.getContext()).runOnUiThread(new Runnable() {
					@Override public void run() {
						carousel.setCurrentItem(carousel.getCurrentItem() + 1, true);
					}
				});
			}
		}
	}
}
