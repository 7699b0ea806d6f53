package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.cell.dynamic.carousel.AutoAdvancer;
import se.lanteno.dynapp.cell.dynamic.carousel.CarouselAdapter;
import se.lanteno.dynapp.cell.dynamic.carousel.CarouselView;
import se.lanteno.dynapp.cell.dynamic.carousel.NextPageHandler;
import se.lanteno.dynapp.content.ContentNode;

public class CarouselBinder implements ViewBinder {

	@Override
	public String bind(Context context, se.lanteno.dynapp.ViewBinder viewBinder, View view,
			ViewAction action, ContentNode parent) {
		
		// Only a CarouselView is accepted; any other view throws.
		if (!(view instanceof CarouselView))
			throw new RuntimeException("Trying to bind using " + getClass().getSimpleName() + " on " + view);

		JSONObject binding = action.getSource();
		if (binding != null) {
			String content = BindingResolver.resolveString(context, binding, parent);
			String configResource = null;
			// "config" is either a nested binding, which gets resolved, or a plain string used as
			// is. optString gives an empty string when it is absent.
			JSONObject config = binding.optJSONObject("config");
			if (config == null) { 
				configResource = binding.optString("config"); 
			}
			else {
				configResource = BindingResolver.resolveString(context, config, parent);
			}
			
			CarouselView carousel = (CarouselView) view;
			CarouselAdapter adapter = new CarouselAdapter(context, configResource, content);
			adapter.addListener(new NextPageHandler(carousel));
			adapter.addListener(new AutoAdvancer(carousel));
			
			carousel.setAdapter(adapter);
			
			// Requires the page indicator tag on the view to hold a Boolean.
			if ((Boolean)view.getTag(R.id.layout_attribute_carousel_pageindicator)) {
				carousel.addPageIndicator(context);
			}
		}

		return null;
	}

}
