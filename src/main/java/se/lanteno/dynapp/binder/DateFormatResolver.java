/*
 * Reformats a date string from an "in" pattern to an "out" pattern. The date is read from the
 * parent node or, failing that, from the event bus. Formatters come from DateFormatCache, first
 * for the default locale and then for English.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.adapter.EventBusException;
import se.lanteno.dynapp.adapter.EventBusHelper;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.helpers.SetUtils;

public class DateFormatResolver implements ValueSource {

	private static final String TAG = DateFormatResolver.class.getSimpleName();
	
	@Override
	public String getType() {
		return "dateformat";
	}
	
	@Override
	public Object resolve(Context context, BindingResolver resolver, JSONObject source, ContentNode parent, String fieldName) {
		// With "strict" true, a date that cannot be reformatted resolves to null; otherwise the
		// raw date text is returned.
		boolean strict = source.optBoolean("strict", false);
		String date = null;
		
		try {
			date = parent != null ? parent.optString(source.getString("value")) : null;
			// The event bus is only consulted when the node gives null and the context is an
			// EventBusProvider.
			if (date == null && context instanceof EventBusProvider) {
				// If date not previously resolved try to resolve as an event topic
				date = EventBusHelper.resolveEventValue(context, source.getString("value"));
			}
			// A null or empty date gives null, whatever "strict" says.
			if (!TextUtils.isEmpty(date)) {
				DateFormat inFormat;
				try {
					// First try to parse using default locale
					inFormat = DateFormatCache.getFormat(source.getString("in"));
					DateFormat outFormat = DateFormatCache.getFormat(source.getString("out"));

					Date d = inFormat.parse(date);
					return outFormat.format(d);

				} catch (ParseException parse) {
					try {
						// If parsing fails try English locale
						inFormat = DateFormatCache.getFormat(source.getString("in"), Locale.ENGLISH);
						DateFormat outFormat = DateFormatCache.getFormat(source.getString("out"), Locale.ENGLISH);

						Date d = inFormat.parse(date);
						return outFormat.format(d);

					} catch (ParseException e) {
						Log.e(TAG, "Could not parse value as date", e);
					}
				}
			}
			else {
				return null;
			}

		} catch (JSONException e) {
			Log.e(TAG, "Could not format with binding: " + source, e);
		} catch (IllegalArgumentException e) {
			// Reached when a pattern cannot be turned into a formatter.
			Log.e(TAG, "Could not create dateformatter ", e);			
		} catch (EventBusException e) {
			Log.e(TAG, "Event bus not found when trying to resolve event value for topic: " + source.optString("value"), e);
		}
		
		// Reached after any failure; for example, a missing "out" pattern gives null when strict
		// and the unformatted date text otherwise.
		return strict ? null : date;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getSources(BindingResolver resolver, JSONObject source, ContentNode parent, String fieldName) {
		try {
			return SetUtils.setOf(source.getString("value"));
		} catch (JSONException e) {
			return Collections.emptySet();
		}
	}

}
