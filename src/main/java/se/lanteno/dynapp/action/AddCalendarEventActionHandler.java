/*
 * Handles the add-calendar-event action by reading the action's JSON configuration, resolving its
 * text fields and date pattern through BindingResolver, and giving them to CalendarEventBuilder to
 * build an intent. It reports success only when an installed activity can take that intent and it
 * has been started; a missing configuration, a parse failure, a bad pattern or no matching app all
 * return false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.CalendarEventBuilder;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.DateFormatCache;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class AddCalendarEventActionHandler extends BaseActionHandler {

    private static final String TAG = AddCalendarEventActionHandler.class.getSimpleName();

    private static final Set<String> ACTIONS = SetUtils.setOf("add-calendar-event");

    @Override
    public Set<String> getActions() {
        return ACTIONS;
    }

    @Override
    protected boolean handleAction(Context context, Action action) {
        DynappDataStore store = new DynappDataStore(context);
        JSONObject configuration = action.getConfiguration(store);
        if (configuration != null) {
            // The selected content is used when present, otherwise the action's own loaded
            // content, so the event fields bind to whichever node the user picked.
            ContentNode selection = action.getSelectionContent() != null ? action.getSelectionContent() : action.loadContent(context);
            // The date pattern binds against loadContent rather than the selection; with no
            // "dateformat" key, optString gives an empty string to resolve.
            String dateFormatString = BindingResolver.resolveString(context, configuration.optString("dateformat"), action.loadContent(context));
            try {
                // An IllegalArgumentException from any step in this block lands in the second
                // catch and is logged as a bad date pattern.
                DateFormat sdf = DateFormatCache.getFormat(dateFormatString);
                CalendarEventBuilder eventBuilder = CalendarEventBuilder.fromJson(context, sdf, configuration, selection);
                eventBuilder.setDescription(BindingResolver.resolveString(context, configuration.optString("description"), selection));
                eventBuilder.setLocation(BindingResolver.resolveString(context, configuration.optString("location"), selection));
                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
                // empty "allday" gives a timed event.
                eventBuilder.setAllDay(Boolean.parseBoolean(BindingResolver.resolveString(context, configuration.optString("allday"), selection)));
                Intent intent = eventBuilder.buildIntent();
                // Checking resolveActivity first avoids starting an intent that no app can take; a
                // null intent or no match falls through to return false.
                if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                    return true;
                }
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse CalendarEvent from configuration: " + configuration, e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Not a date pattern: " + dateFormatString, e);
            }
        } else {
            Log.d(TAG, "Can't add a calendar entry without configuration.");
        }
        return false;
    }
}
