/*
 * Shows a month calendar as a non-selectable header above a list of events grouped by date, plus a
 * text view that appears when the list has nothing to show. The calendar and the list are tied
 * both ways. The calendar calls matches() to ask whether a day has events, and calls
 * onDateChanged() when a day is picked, which makes the adapter show that date and then refreshes
 * the empty view. A theme change rebuilds the adapter for the selected date and keeps the list's
 * scroll position. A menu item, offered only in standalone mode, folds the calendar in and out.
 */
package se.lanteno.dynapp.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.AppResources.MenuIds;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.binder.BindingResolver;

public class CalendarFragment extends DynappBaseFragment implements CalendarView.DateFilter,
        CalendarView.OnDateChangedListener {
    private static final String LOG_TAG = CalendarView.class.getSimpleName();

    private CalendarView calendarView;
    /**
     * Replaced by a new instance on each theme update; matches() and onDateChanged() read it
     * through this field, so they always use the newest adapter.
     */
    private DateGroupedAdapter eventAdapter;
    private TextView emptyView;
    private ListView lv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup contentParent = (ViewGroup) view.findViewById(IdRes.content);

        View content = inflater.inflate(LayoutIds.calendar_layout, contentParent, true);
        lv = (ListView) content.findViewById(IdRes.calendarList);

        // Create and set adapter for the main list
        JSONObject configJson = getConfig();
        // The first adapter is built around today's date; the onDateChanged call further down then
        // moves it to the calendar's selected date.
        eventAdapter = new DateGroupedAdapter(getActivity(), configJson, getContentList(),
                getItemsContent(), new Date(), getDisplayMode());

        calendarView = new CalendarView(getActivity());
        // Passing false makes the calendar header not selectable as a list item; it is added
        // before setAdapter, which older platform versions require for header views.
        lv.addHeaderView(calendarView, null, false);

        lv.setAdapter(eventAdapter);
        lv.setOnItemClickListener(eventAdapter);

        emptyView = (TextView) content.findViewById(IdRes.calendarEmpty);
        emptyView.setText(getEmptyMessage());

        applyPadding(content);

        // Must come after eventAdapter exists, since the calendar may call matches() on it.
        calendarView.setAdapter(this);
        calendarView.setListener(this);
        // Sets the empty view's visibility for the adapter's first contents.
        getStateJson();
        // A missing config or a missing "minimized" key leaves the calendar expanded.
        calendarView.setMinimized(configJson != null ? configJson.optBoolean("minimized", false) : false);
        // Brings the list in line with the calendar's current selection and updates the empty view
        // again.
        onDateChanged(calendarView.getSelectedDate());

        return configureContainer(view);
    }

    /**
     * Despite its name, this sets the calendar's colors from the theme, each named color falling
     * back to a fixed value when the theme lacks it, then styles the list separators and the empty
     * message.
     */
    private void applyPadding(View content) {
        ThemeResources theme = getBindingHelper();

        calendarView.setCalendarEventMarkerColor(theme.getColor("calendarEventMarker", Color.parseColor("#ffff0000")));
        calendarView.setCalendarSelectionMarkerColor(theme.getColor("calendarSelectionMarker", Color.parseColor("#ffcccccc")));
        calendarView.setCalendarTodayMarkerColor(theme.getColor("calendarTodayMarker", Color.parseColor("#ffaaaaaa")));
        calendarView.setBackgroundColor(theme.getColor("calendarBackground", Color.parseColor("#ffffffff")));
        calendarView.setHeaderColor(theme.getColorOrDefault("tint"));
        calendarView.setTextColor(theme.getColor("calendarText", Color.parseColor("#ff000000")));
        calendarView.setTitleColor(theme.getColorOrDefault("title"));
        calendarView.setDayColor(theme.getColorOrDefault("title"));
        calendarView.setBorderColor(Color.parseColor("#ababab"));

        applySeparators(lv);
        new ThemeViewStyler(getActivity(), theme, content).setTextViewStyle(IdRes.calendarEmpty, "emptyMessage");
    }

    /**
     * Tells ListView adapter to update itself.
     */
    private void isDirty() {
        // The scroll state is taken before the adapter swap and restored after it, so the user
        // keeps their place in the list.
        Parcelable state = lv.onSaveInstanceState();
        Date date = calendarView.getSelectedDate();
        Log.d(LOG_TAG, "Selected date "+date);

        // Built with the calendar's selected date, not today, so a rebuild does not jump back to
        // the current day.
        eventAdapter = new DateGroupedAdapter(getActivity(), getConfig(), getContentList(),
                getItemsContent(), date, getDisplayMode());

        lv.setAdapter(eventAdapter);
        lv.setOnItemClickListener(eventAdapter);
        // Setting the same date again keeps the calendar and the new adapter on one day.
        calendarView.setSelectedDate(date);
        lv.onRestoreInstanceState(state);

        // Makes the new adapter show that date and updates the empty view.
        onDateChanged(date);

        getStateJson();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toggle item exists only in standalone mode, which matches the check in onOptionsItemSelected().
        if (isStandalone()) {
            inflater.inflate(MenuIds.calendar, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        // Handled here only in standalone mode and once the calendar view exists; every other item
        // goes to the base class.
        if (isStandalone() && IdRes.toggleCalendar == item.getItemId() && calendarView != null) {
            calendarView.setMinimized(!calendarView.isMinimized());
            // The adapter is told its data changed so the list redraws after the header changes.
            eventAdapter.notifyDataSetChanged();
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public boolean matches(Date date) {
        // Returns true when the current adapter has items on the given date.
        return eventAdapter.hasItemsOn(date);
    }

    @Override
    public void onDateChanged(Date date) {
        eventAdapter.showDate(date);

        getStateJson();
    }

    // Shows the empty message when the adapter has no items
    private void getStateJson() {
        // Called after every adapter or date change; a zero count shows the message, and any other
        // count sets it to GONE, which removes it from the layout.
        if (eventAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onThemeUpdated(String resourcePath) {
        super.onThemeUpdated(resourcePath);

        // Something in styling may have changed. Let adapter update itself
        isDirty();
    }

    /**
     * Registers this screen as a DETAIL screen; each createFragment call builds a new fragment and
     * attaches the given action through the base class.
     */
    public static class Factory implements ScreenProvider {
        @Override
        public ScreenType getScreenType() {
            return ScreenType.DETAIL;
        }

        @Override
        public Fragment createFragment(Action action) {
            return newInstance(action);
        }

        public CalendarFragment newInstance(Action action) {
            CalendarFragment fragment = new CalendarFragment();

            return (CalendarFragment) DynappBaseFragment.attachAction(fragment, action);
        }
    }

    /**
     * Resolves the config's "emptymessage" string against the screen's content; returns an empty
     * string when there is no config.
     */
    public String getEmptyMessage() {
        String res = "";
        JSONObject configJson = getConfig();
        if ( configJson != null ) {
            res = BindingResolver.resolveString(getActivity(), configJson.optString("emptymessage"), getContentList());
        }

        return res;
    }
}
