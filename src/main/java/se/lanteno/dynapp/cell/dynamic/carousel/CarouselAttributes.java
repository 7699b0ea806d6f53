/*
 * Reads a carousel's JSON style and applies it to a CarouselView, keeping the paging indicator
 * flag as a view tag under a resource id key.
 */
package se.lanteno.dynapp.cell.dynamic.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.cell.dynamic.DynamicViewStyle;

public class CarouselAttributes extends DynamicViewStyle {

	private final Boolean showPageIndicators;
	
	public CarouselAttributes(Context context, JSONObject json) {
		super(context, json);
		// An absent "pagingindicators" key yields false, so dots stay off unless the JSON turns
		// them on.
		showPageIndicators = json.optBoolean("pagingindicators", false);
	}

	@Override
	public void apply(View v, ViewGroup.LayoutParams layout, ThemeResources theme) {
		super.apply(v, layout, theme);
		// This runs after super.apply, so any other view type already has the base style applied
		// when this throws.
		if (!(v instanceof CarouselView))
			throw new RuntimeException("Can not apply " + getClass() + " to " + v.getClass().getSimpleName());
		
		v.setTag(AppResources.IdRes.layout_attribute_carousel_pageindicator, showPageIndicators);
	}
}
