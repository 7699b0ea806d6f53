/*
 * Turns a JSON description with startdate, enddate and title entries into an insert intent for the
 * system calendar. fromJson resolves each entry against a ContentNode through BindingResolver and
 * parses both dates with the caller's DateFormat. Optional description, location and all-day
 * values are then set before buildIntent assembles the extras.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Builds an intent for inserting a calendar event.
 *
 */
public class CalendarEventBuilder {

    private static final String TAG = CalendarEventBuilder.class.getSimpleName();
    private final Date startDate;
    private final Date endDate;
    private final String title;
    private String description;
    private String location;
    private boolean allDay;

    private CalendarEventBuilder(Date startDate, Date endDate, String title) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.title = title;
    }

    /**
     * A null DateFormat is rejected with IllegalArgumentException before any value is resolved; a
     * date string the format cannot parse makes the ParseException reach the caller.
     */
    public static CalendarEventBuilder fromJson(Context context, DateFormat dateFormat,
        JSONObject json, ContentNode node)
        throws ParseException {

        if (dateFormat == null) {
            throw new IllegalArgumentException("Can not create new CalendarEvent without DateFormat.");
        }
        // Required properties.
        String startDateString = BindingResolver.resolveString(context, json.optString("startdate"), node);
        Date startDate = dateFormat.parse(startDateString);

        String endDateString = BindingResolver.resolveString(context, json.optString("enddate"), node);
        Date endDate = dateFormat.parse(endDateString);

        String title = BindingResolver.resolveString(context, json.optString("title"), node);

        return new CalendarEventBuilder(startDate, endDate, title);

    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    /**
     * fromJson, the only way to create a builder, either parses both dates or throws, so startDate
     * and endDate are set here.
     */
    public Intent buildIntent() {
        if (TextUtils.isEmpty(title)) {
            Log.d(TAG, "Will not create intent to add calendar event without a title.");
        }

        Intent insertIntent = new Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime()) // Must be in millis.
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime()) // Must be in millis.
            .putExtra(CalendarContract.Events.TITLE, title);

        // Optional extras

        putIfNotEmpty(insertIntent, CalendarContract.Events.DESCRIPTION, description);
        // Description and location are only added when non-empty, and the all-day extra only when
        // true, so unset fields send no extra at all.
        putIfNotEmpty(insertIntent, CalendarContract.Events.EVENT_LOCATION, location);
        putAllDayFlag(insertIntent);

        return insertIntent;
    }

    private void putIfNotEmpty(Intent i, String key, String string) {
        if (!TextUtils.isEmpty(string)) {
            i.putExtra(key, string);
        }
    }

    private void putAllDayFlag(Intent i) {
        if (allDay) {
            i.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }
    }
}
