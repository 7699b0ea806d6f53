/*
 * Handles the "date-picker" action. It works out a start date and an output format from the
 * action's configuration. It then either shifts the start date by a configured offset or lets the
 * user pick a date in a dialog. Both paths end in sendDateEvent, which posts the formatted date on
 * the context's event bus under a name built from the request id. The offset operations sit in a
 * name-keyed map filled once in the constructor, so the action parameter's last path segment picks
 * add or subtract.
 */
package se.lanteno.dynapp.action.datepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.action.BaseActionHandler;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.DateFormatCache;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class DatePickerActionHandler extends BaseActionHandler {

    private static final String TAG = DatePickerActionHandler.class.getSimpleName();
    private static final Set<String> SUPPORTED_TYPES = SetUtils.setOf(new String[]{"date-picker"});

    /**
     * Offset operations keyed by getName(); registering a second operation with the same name
     * replaces the first.
     */
    private final Map<String, DateOffset> handlers = new HashMap<>();

    public DatePickerActionHandler() {
        registerHandler(new AddDateOffset());
        registerHandler(new SubtractDateOffset());
    }

    private void registerHandler(DateOffset op) {
        handlers.put(op.getName(), op);
    }

    @Override
    protected boolean handleAction(final Context context, Action action) {
        // Both result paths cast the context to EventBusProvider, so a context without an event
        // bus makes the handler decline the action.
        if (!(context instanceof EventBusProvider)) return false;

        ContentNode content = action.loadContent(context);

        JSONObject requestConfiguration = getParameters(context, action);

        // The request id becomes part of the posted event's name; it is "0" when the configuration
        // has none.
        final String requestId = requestConfiguration.optString("requestid", "0");
        String outDateFormat = BindingResolver.resolveString(context, requestConfiguration.optString("outdateformat"), content);
        // Output format defaults to yyyy-MM-dd when none is configured or the pattern is unusable.
        DateFormat outFormat;
        try {
            outFormat = DateFormatCache.getFormat(TextUtils.isEmpty(outDateFormat) ? "yyyy-MM-dd" : outDateFormat);
        } catch (IllegalArgumentException e) {
            outFormat = DateFormatCache.getFormat("yyyy-MM-dd");
        }
        DateFormat startFormat;
        String startDateFormat = BindingResolver.resolveString(context, requestConfiguration.optString("startdateformat"), content);
        try {
            // The start date uses its own pattern when that pattern resolves to non-empty text,
            // and the output format otherwise, so a start date written in the output pattern needs
            // no extra setting.
            startFormat = TextUtils.isEmpty(startDateFormat) ? outFormat : DateFormatCache.getFormat(startDateFormat);
        } catch (IllegalArgumentException e) {
            startFormat = outFormat;
        }

        // A missing or unparseable start date falls back to the current time inside
        // parseStartDate.
        final Calendar startDate = parseStartDate(BindingResolver.resolveString(context, requestConfiguration.optString("startdate"), content), startFormat);

        // A non-empty action parameter is read as a URI naming an offset, so no dialog is shown
        // and the event is posted at once.
        if (!TextUtils.isEmpty(action.getParameter())) {
            applyOffsetAndSend(context, requestId, outFormat, startDate, Uri.parse(action.getParameter()));
        } else {
            showDatePickerDialog(context, requestId, outFormat, startDate);
        }
        return true;
    }

    private JSONObject getParameters(Context context, Action action) {
        DynappDataStore datastore = new DynappDataStore(context);
        JSONObject requestConfiguration = action.getConfiguration(datastore);
        if (requestConfiguration == null) {
            requestConfiguration = new JSONObject();
        }
        return requestConfiguration;
    }

    /**
     * Returns a calendar set to now, which the parsed date overwrites only when the string is
     * non-null and parses; a parse failure is logged and leaves the current time.
     */
    private Calendar parseStartDate(String startDateString, DateFormat inDateFormat) {
        Calendar startDate = Calendar.getInstance();
        if (startDateString != null) {
            try {
                startDate.setTime(inDateFormat.parse(startDateString));
            } catch (ParseException pe) {
                Log.d(TAG, "Failed to set start date, falling back to now.");
            }
        }
        return startDate;
    }

    /**
     * The parameter's last path segment must be a registered name and it must carry a days query
     * value. For example, a path ending in add with days=3 moves the start date three days forward
     * before formatting. An unknown name, a missing days value or a non-integer days value ends
     * the call without posting any event.
     */
    private void applyOffsetAndSend(Context context, String requestId, DateFormat outFormat, Calendar startDate, Uri actionData) {
        String actionName = actionData.getLastPathSegment();
        String days = actionData.getQueryParameter("days");
        DateOffset offset = TextUtils.isEmpty(actionName) ? null : handlers.get(actionName);
        if (offset != null && !TextUtils.isEmpty(days)) {
            int daysOffset;
            try {
                daysOffset = Integer.parseInt(days);
            } catch (NumberFormatException e) {
                return;
            }
            // Changes the start calendar in place; it is a fresh instance from parseStartDate, so
            // no other caller sees the change.
            offset.apply(startDate, daysOffset);
            String dateString = outFormat.format(startDate.getTime());
            sendDateEvent(dateString, requestId, (EventBusProvider) context);
        }
    }

    private void showDatePickerDialog(final Context context, final String requestId, final DateFormat outFormat, final Calendar startDate) {
        // The dialog opens on the start date's year, month and day, and the listener builds its
        // own calendar, so the start date is only the initial selection.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar date = Calendar.getInstance();
                        // Hours, minutes and seconds are set to zero so a pattern that shows time
                        // prints midnight. DatePicker and Calendar both count months from zero, so
                        // month is passed through unchanged.
                        date.set(year, month, day, 0, 0, 0);
                        String dateString = outFormat.format(date.getTime());
                        sendDateEvent(dateString, requestId, (EventBusProvider) context);
                    }
                }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void sendDateEvent(String dateString, String requestId, EventBusProvider eventProvider) {
        // Posted in scene scope with the formatted date as its value. For example, the name is
        // event:datepicker/0/value when no request id is configured.
        Event dateEvent =
                new Event(EventScope.SCENE, "event:datepicker/" + requestId + "/value", dateString, true);
        eventProvider.getEventBus().post(dateEvent);
    }

    @Override
    public Set<String> getActions() {
        return SUPPORTED_TYPES;
    }
}
