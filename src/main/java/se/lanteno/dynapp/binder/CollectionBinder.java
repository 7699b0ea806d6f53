/*
 * Feeds a collection view its content, origin affinity and config from a binding.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ViewAction;
import se.lanteno.dynapp.cell.dynamic.collection.CollectionView;
import se.lanteno.dynapp.content.ContentNode;

public class CollectionBinder implements ViewBinder {

	@Override
	public String bind(Context context, se.lanteno.dynapp.ViewBinder viewBinder, View view,
			ViewAction action, ContentNode parent) {

		// The cast is unchecked, so a view that is not a CollectionView fails with
		// ClassCastException.
		CollectionView container = (CollectionView)view;
		
		JSONObject binding = action.getSource();
		if (binding != null) {
			// Content is only resolved when the binding names a "type"; a config-only binding
			// leaves the current content in place.
			if (binding.has("type")) {
				String content = BindingResolver.resolveString(context, binding, parent);
				container.setContent(content);
			}
			
			container.setOriginAffinity(viewBinder.getState());
			
			JSONObject config = binding.optJSONObject("config");
			if (config == null) { 
				container.setConfig(binding.optString("config")); 
			}
			else {
				// A nested config object is turned back into JSON text and parsed again by the
				// string overload of resolveString.
				container.setConfig(BindingResolver.resolveString(context, config.toString(), parent));
			}
		}

		return null;
	}

}
