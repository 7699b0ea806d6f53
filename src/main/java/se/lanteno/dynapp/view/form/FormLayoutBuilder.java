/*
 * Fills a LinearLayout with one view per JSON field description and creates each view through the
 * FormFieldFactory for the container's context. Entries are added in array order. Views that are
 * FormFields are then registered with the FormListener, initialised and themed.
 */
package se.lanteno.dynapp.view.form;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentNode;

public class FormLayoutBuilder 
{
	private static final String TAG = FormLayoutBuilder.class.getSimpleName();
	
	public static void populate(LinearLayout container, FormListener formListener, ThemeResources binder, JSONArray fields, ContentNode contentSource)
	{
		// A null or empty array hides the container and leaves any existing children in place.
		if (fields == null || fields.length() == 0)
		{
			container.setVisibility(View.GONE);
		}
		else 
		{
			container.setVisibility(View.VISIBLE);
			// The container is cleared first, so repeated calls replace the fields instead of
			// appending to them.
			container.removeAllViews();
			for (int i = 0; i < fields.length(); i++)
			{
				try 
				{
					// A JSONException for one entry, such as a missing "type" or a non-object
					// element, is logged, and the remaining entries are still added.
					addField(container, binder, formListener, fields.getJSONObject(i), contentSource, i);
				} 
				catch (JSONException e) 
				{
					Log.e(TAG, "Failed to add field", e);
				}
			}
		}
	}


	private static void addField(LinearLayout container, ThemeResources binder, FormListener formListener, JSONObject item, ContentNode contentSource, int index)
			throws JSONException
	{
		String type = item.getString("type");
		boolean hidden = item.optBoolean("hidden", false);
		String key = item.optString("key", null);
		
		FormFieldFactory fac = FormFieldFactoryLoader.getProvider(container.getContext());
		View tmp = fac.inflateView(type, container, LayoutInflater.from(container.getContext()));
		if (tmp == null)
		{
			Log.d(TAG, "Unknown field type " + type);
		}
		else 
		{
			if (key != null)
				tmp.setTag(key);
			if (hidden)
				tmp.setVisibility(View.GONE);
			container.addView(tmp, container.getChildCount());
			if (tmp instanceof FormField) 
			{
				FormField field = (FormField)tmp;
				// Registration comes before init, and index is the array position, so entries that
				// were skipped leave gaps.
				formListener.onFieldAdded(index, field);
				((FormField) tmp).init(formListener, item, contentSource);
				((FormField) tmp).bind(binder);
			}
		}
	}
}
