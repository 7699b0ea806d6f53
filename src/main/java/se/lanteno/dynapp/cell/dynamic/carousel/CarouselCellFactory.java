/*
 * Builds a carousel cell by creating an empty CarouselView, then styling it from the JSON with the
 * context's current theme and the given layout params.
 */
package se.lanteno.dynapp.cell.dynamic.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

/**
 * Factory for creating carousel cells
 */
public class CarouselCellFactory implements ViewFactory {

	@Override
	public View createView(CellHost host, Context context, JSONObject json, ViewGroup layout, ViewGroup.LayoutParams lp, int depth) {
		CarouselView v = new CarouselView(context);
		
		CarouselAttributes attributes = new CarouselAttributes(context, json);
		// Passing a CarouselView here lets apply get past its view type check without throwing.
		attributes.apply(v, lp, ThemeManager.getTheme(context));
		
		return v;
	}

}
