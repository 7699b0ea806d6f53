package se.lanteno.dynapp.cell.dynamic.carousel;

import org.json.JSONObject;

/**
 * Moves the carousel to its first real page without animation
 */
public class NextPageHandler implements CarouselAdapter.TriggerListener {

	private final CarouselView carousel;

	public NextPageHandler(CarouselView carousel) {
		this.carousel = carousel;
	}

	/**
	 * Runs on every data change, so each reload resets the carousel to the first real item without
	 * animation.
	 */
	@Override
	public void onTrigger(JSONObject config) {
		// index 1 is the first item after the leading duplicate
		carousel.setCurrentItem(1, false);
	}
}
