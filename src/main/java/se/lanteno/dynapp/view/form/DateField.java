/*
 * Holds a form field's date and time in a Calendar and converts it to and from a string. When
 * "dateformat" is given, values are parsed and produced with that pattern; otherwise they are
 * epoch milliseconds. setDate and setTime each replace part of the calendar, keep the rest, and
 * then tell the DateListener.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

public class DateField implements FieldState
{
	private static final String TAG = DateField.class.getSimpleName();

	public interface DateListener extends FieldListener 
	{
		void onDateChanged(Calendar newDate);
	}

	private DateListener listener;
	private SimpleDateFormat format;
	private Calendar calendar;

	public DateField(Context context, JSONObject properties, ContentNode contentSource)
	{
		String dateformat = properties.optString("dateformat", null);
		this.format = dateformat != null ? new SimpleDateFormat(dateformat) : null;
		this.calendar = Calendar.getInstance();
		if (properties.has("value"))
			setValue2(BindingResolver.resolveString(context, properties.optString("value"), contentSource));
	}

	public void setDate(int year, int monthOfYear, int dayOfMonth)
	{
		// Seconds and milliseconds are not passed here, so they keep their old values. The month
		// is zero-based, as in Calendar.
		calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		if (listener != null)
			listener.onDateChanged(calendar);
	}

	public void setTime(int hourOfDay, int minute)
	{
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
		if (listener != null)
			listener.onDateChanged(calendar);
	}

	@Override
	public void setListener(FieldListener listener)
	{
		// The cast requires a DateListener; any other FieldListener throws ClassCastException.
		this.listener = (DateField.DateListener) listener;
	}

	@Override
	public boolean isValid()
	{
		return calendar != null;
	}

	@Override
	public Object getValue()
	{
		// Returns a String in the configured pattern, or otherwise a Long of epoch milliseconds.
		return format != null ? format.format(calendar.getTime()) : calendar.getTimeInMillis();
	}

	@Override
	public Object getRawValue()
	{
		return getValue();
	}
	
	@Override
	public void setValue2(String value)
	{
		// The calendar resets to now first, so an empty value or one that fails to parse leaves
		// the field at the current time, with the error only logged.
		calendar = Calendar.getInstance();
		if (!TextUtils.isEmpty(value))
		{
			if (format != null)
				try
				{
					calendar.setTime(format.parse(value));
				}
				catch (ParseException ex)
				{
					Log.e(TAG, "Could not parse date", ex);
				}
			else 
			{
				try 
				{
					// Without a format the value must be a decimal millisecond count, e.g. "1000"
					// is one second after the epoch.
					long timestamp = Long.parseLong(value);
					calendar.setTime(new Date(timestamp));
				} 
				catch (NumberFormatException e) 
				{
					Log.e(TAG, "Could not parse date", e);
				}
			}
		}
		if (listener != null)
			listener.onDateChanged(calendar);
	}

	@Override
	public void notifyListener() {
		listener.onDateChanged(calendar);
	}
}
