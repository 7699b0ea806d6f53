/*
 * Turns one room's bookings into one ListView row per time slot of the day. The constructor keeps
 * the bookings that fit the opening window and sorts them. It then expands them into a slot array:
 * a booking spanning several slots becomes a top row, middle "ongoing" rows and a bottom row, and
 * each free slot becomes an empty object. getItemViewType reads the markers placed during that
 * expansion to pick one of five layouts. getView labels row n with entry n of the shared timeSlots
 * list, so the slot array and timeSlots must line up.
 */
package se.lanteno.dynapp.view.booking;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.JsonUtils;

public class BookingCellAdapter extends BaseAdapter {

    private final static String TAG = BookingCellAdapter.class.getSimpleName();

    private Context context;

    private JSONArray slots; //Contains booking objects
    /**
     * Slot length in seconds; fillSlots and isWithinRange step by it, so it must equal the step
     * used to build timeSlots.
     */
    private int slotSeconds; //Interval for each time slot
    private String cellLayout;
    private ViewBinder itemBindings;
    private ThemeResources bookingStyler;
    private List<String> timeSlots;
    JSONObject styleConfig;

    public BookingCellAdapter(Context context, JSONObject styleConfig, JSONObject jsonRoom, List<String> timeSlots, int timeSlotDuration) {

        this.context = context;
        this.slotSeconds = timeSlotDuration;
        this.timeSlots = timeSlots;
        this.styleConfig = styleConfig;

        //Create a list with all bookings for the day
        this.slots = filterBookings(jsonRoom, timeSlots.get(0),timeSlots.get(timeSlots.size() -1));

        if(styleConfig.has("layout")) {
            JSONObject layoutConfig = styleConfig.optJSONObject("layout");
            // When the config has no layout.cell, cellLayout stays null and getView asks for the
            // default cell layout as fallback.
            if(layoutConfig != null) cellLayout = layoutConfig.optString("cell");
        }

        if(styleConfig.has("itembindings")) {
            itemBindings =  new ViewBinder(styleConfig.optJSONArray("itembindings"));
        }

        bookingStyler = ThemeManager.getTheme(context);

    }

    /**
     * Keeps bookings that lie fully within first..(last + one slot) with end after start, adds their
     * seconds-of-day as "startInt" and "endInt", and sorts them by start. A room without
     * "bookings" yields null, and getCount then reports 0.
     */
    private JSONArray filterBookings(JSONObject room, String first, String last) {

        JSONArray bookings = null;

        //Create a new list of the current rooms bookings within startime and endtime
        try {
            bookings = room.getJSONArray("bookings");
            JSONArray filteredBookings = new JSONArray();
            for (int i = 0; i < bookings.length(); i++) {
                if (!bookings.optJSONObject(i).has("startTime") || !bookings.optJSONObject(i).has("endTime")) continue;
                // extractTime keeps everything from index 11, so for a value shaped like
                // "YYYY-MM-DDTHH:MM:SS" toSeconds reads only "HH:MM": "09:30:00" gives 9*3600 +
                // 30*60 = 34200.
                int start = toSeconds(extractTime(bookings.optJSONObject(i).getString("startTime")));
                int end = toSeconds(extractTime(bookings.optJSONObject(i).getString("endTime")));
                if (isWithinRange(start, end, first, last)) {
                    JSONObject booking = bookings.optJSONObject(i);
                    // These puts write into the room's own booking objects, so the room JSON keeps
                    // startInt and endInt.
                    booking.put("startInt", start);
                    booking.put("endInt", end);
                    filteredBookings.put(booking);
                }
            }
            // Sorting matters because fillSlots walks the bookings with a single forward index.
            bookings = JsonUtils.sortJsonArrayByField(filteredBookings, "startInt", false);
            // From here on the array holds one entry per slot, not one per booking.
            bookings = fillSlots(bookings, first, last);

        } catch(JSONException e) {
            // If the failure comes after the first assignment, the unfiltered room array is
            // returned.
            Log.d(TAG, "Could not parse JSONArray containing bookings.");
        }

        return bookings;
    }

    private JSONArray fillSlots(JSONArray slots, String firstTimeSlot, String lastTimeSlot) {

        //Intervals for timeslots
        int firstTimeSlotInSeconds = toSeconds(firstTimeSlot);
        // The extra five minutes puts the bound just past the last slot's start, so that slot
        // still gets a row: with last 16:30 and 30-minute slots the loop runs while i < 16:35.
        int endTimeSlotInSeconds = toSeconds(lastTimeSlot) + toSeconds("00:05");

        //Hold bookings and empty slot objects
        JSONArray completeSlots = new JSONArray();

        if(slots.length() == 0) {
            for(int i = firstTimeSlotInSeconds; i < endTimeSlotInSeconds; i += slotSeconds) {
                JSONObject obj = new JSONObject();
                completeSlots.put(obj);
            }
        } else {

            try {
                //Single slot default
                boolean singleSlot = false;

                //Add string marker to json objects
                JSONObject ongoingSlot = new JSONObject();
                ongoingSlot.put("ongoing", true);

                for (int i = firstTimeSlotInSeconds, j = 0; i < endTimeSlotInSeconds; ) {

                    JSONObject booking = slots.getJSONObject(j);
                    int startslot = booking.getInt("startInt");
                    int endslot = booking.getInt("endInt");

                    // A booking is placed only when a slot start equals its startInt exactly;
                    // until then j stays put and free slots are emitted.
                    if (i == startslot) { //On the interval start of a booking

                        if(endslot == startslot + slotSeconds) {
                            singleSlot = true;
                        }

                        if (singleSlot) { //If its a single slot, add a marked copy of the booking to jsonarray
                            JSONObject lastSlot = new JSONObject(booking.toString());
                            lastSlot.put("singleslot", true);
                            completeSlots.put(lastSlot);
                            i += slotSeconds;

                        } else { //If its a slot thats longer than the interval

                            // The top row is the booking object itself, so getItemViewType sees
                            // its "id" with no marker and returns 2.
                            completeSlots.put(booking); //Top slot object
                            i += slotSeconds; //One step from initial booking start
                            while (i < endslot) { //Step until the booking end

                                // The slot at endslot minus one step is left for the bottom row.
                                // For 09:00-10:30 with 30-minute slots: top at 09:00, middle at
                                // 09:30, 10:00 skipped here, the loop ends at 10:30, and the
                                // bottom row covers 10:00, giving three rows for three slots.
                                if (i != (endslot - slotSeconds)) {  //If its not the last interval
                                    //Add a middle booking slot object
                                    JSONObject atts = booking.optJSONObject("attributes");
                                    JSONObject middleSlot = new JSONObject(ongoingSlot.toString());
                                    middleSlot.put("attributes", atts);
                                    completeSlots.put(middleSlot);
                                }

                                i += slotSeconds;
                            }

                            //The last slot object
                            JSONObject lastSlot = new JSONObject(booking.toString());
                            // A copy, so the "lastslot" marker does not reach the top row, which
                            // is the same booking object.
                            lastSlot.put("lastslot", true);
                            completeSlots.put(lastSlot);
                        }

                        // Once the last booking is placed, j stays on it; its start is then behind
                        // i, so every later slot is filled empty.
                        singleSlot = false;
                        //Don't go outside the jsonarray length
                        j = (j >= slots.length() - 1) ? j : j + 1;

                    } else {
                        //Add empty slot
                        JSONObject obj = new JSONObject();
                        completeSlots.put(obj);
                        i += slotSeconds;
                    }

                }
            } catch (JSONException e) {
                // The rows built so far are returned, so the list can end up shorter than
                // timeSlots.
                Log.d(TAG, "Could not add empty objects to jsonArray.", e);
            }
        }
        return completeSlots;
    }

    @Override
    public int getCount() {
        return slots != null ? slots.length() : 0;
    }

    @Override
    public Object getItem(int i) {
        return slots != null ? slots.opt(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {

        JSONObject booking = slots.optJSONObject(position);
        // Rows with "id" are booking rows: 1 for a single slot, 3 for a bottom row, 2 for a top
        // row. Rows without "id" are 4 for an "ongoing" middle row and 0 for a free slot.
        return (booking.has("id")) ? (booking.has("singleslot")) ? 1 : (booking.has("lastslot")) ? 3 : 2  : (booking.has("ongoing")) ? 4 : 0;

    }

    @Override
    public int getViewTypeCount() {
        // Covers the values 0 to 4 from getItemViewType, so ListView only recycles a row into one
        // of the same kind.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        JSONObject booking = null;
        try {
            booking = slots.getJSONObject(position);
        } catch (JSONException e) {
            Log.d(TAG, "Could not get current booking.", e);
        }

        //Inflate the cell layout defined in config or default if not.
        if(convertView == null) {

            // The layout is chosen only when inflating. That is enough, because a recycled
            // convertView always has this position's view type.
            int layout = (getItemViewType(position) == 1) ? UIBuilderFactory.getActionHandler(context).getInt(cellLayout, AppResources.LayoutIds.celldefault) :
                (getItemViewType(position) == 2) ?  AppResources.LayoutIds.cellbooking_top :
                    (getItemViewType(position) == 3) ? AppResources.LayoutIds.cellbooking_bottom :
                            (getItemViewType(position) == 4) ? AppResources.LayoutIds.cellbooking_middle : AppResources.LayoutIds.cellbooking_empty;

            convertView = UIBuilderFactory.getActionHandler(context).createView(context, parent, layout, null, null);
        }
        //Bind the values from the current slot to the cell
        if(itemBindings != null) itemBindings.applyBindings(context, convertView, new JsonContent(booking));

        // Rows without attributes, such as free slots, use "notype", so an "attributecolors" entry
        // of that name colors them too.
        String attributeValue = getAttributeColor(getBookingType(booking));
        if(attributeValue != null) {
            bookingStyler.applyBackground(context, convertView.findViewById(AppResources.IdRes.booking_item_container),attributeValue);
        }

        //Set time to the current slot
        TextView timeText = (TextView) convertView.findViewById(AppResources.IdRes.time_text);
        timeText.setText(timeSlots.get(position));

        return convertView;
    }

    private String getAttributeColor(String which) {
        String color = null;
        try {
            // Null when "attributecolors" or the key is missing; getView then leaves the
            // background untouched.
            color = styleConfig.getJSONObject("attributecolors").getString(which);
        } catch (JSONException e) {

        }

        return color;
    }

    private String getBookingType(JSONObject booking) {
        String result = "notype";
        try {
            result = booking.getJSONObject("attributes").getString("type");
        } catch (JSONException e) {

        }

        return result;
    }

    private boolean isWithinRange(int bookingStartTime, int bookingEndTime, String timeSlotStart, String timeSlotEnd) {
        int slotIntervalSecondsStart = toSeconds(timeSlotStart);
        int slotIntervalSecondsEnd = toSeconds(timeSlotEnd);

        if(slotIntervalSecondsStart < slotIntervalSecondsEnd) {
            // With first 08:00, last 16:30 and 30-minute slots, 16:30-17:00 is kept and
            // 16:30-17:30 is dropped.
            return bookingStartTime >= slotIntervalSecondsStart && bookingEndTime <= slotIntervalSecondsEnd + slotSeconds && bookingEndTime > bookingStartTime;
        }
        // A reversed window, or one whose first and last labels are equal, keeps no bookings.
        return false;
    }

    private String extractTime(String dateAndTime) {
        return dateAndTime.substring(11);
    }

    private int toSeconds(String time) {

        int seconds = 0;
        seconds += Integer.parseInt(time.substring(0, 2)) * 3600;
        seconds += Integer.parseInt(time.substring(3, 5)) * 60;
        return seconds;
    }

}
