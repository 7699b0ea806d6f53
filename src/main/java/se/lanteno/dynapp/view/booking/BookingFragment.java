/*
 * Fetches a bookings response from a configured backend and shows one paged list of time slots per
 * room, titled with the room's name. onResume starts the request while no rooms are loaded.
 * backendCallback stores the response, collects room names and calls loadContentProvider, which
 * builds a ListView and BookingCellAdapter per room inside the ViewPager. The fragment's own
 * configuration from getConfig() supplies path, backend, cell styling and the add action. The
 * response supplies rooms, opening hours and step interval.
 */
package se.lanteno.dynapp.view.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.backend.BackendRequests;
import se.lanteno.dynapp.backend.BackendResultReceiver;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.auth.ResultType;

/**
 * Fragment presenting a view with room bookings.
 *
 */
public class BookingFragment extends DynappBaseFragment {

    private static final String TAG = BookingFragment.class.getSimpleName();

    /**
     * The parsed backend response, separate from the fragment configuration returned by
     * getConfig(); null until the first 2xx reply.
     */
    private JSONObject config;
    private JSONArray rooms;
    private LinearLayout bookingContainer;
    /**
     * Kept in room order, so index i is both pager page i and context menu item i.
     */
    private List<String> roomNames = new ArrayList<>();
    private boolean roomsLoaded = false;

    private ViewPager bookingPager;
    
    private TextView title;

    private TextView errorMessage;
    private ProgressBar loadProgress;

    BackendResultReceiver backendCallback = new BackendResultReceiver() {
        @Override
        public void onResult(int statusCode, String json) {
            // Only 2xx counts as success; any other status shows an error text but still reveals
            // the pager below.
            if(statusCode >= 200 && statusCode < 300) {
                try {
                    // A 2xx reply with no body becomes an empty object, which has no "rooms" and
                    // so shows the no-bookings message.
                    config = json != null ? new JSONObject(json) : new JSONObject();
                    rooms = JsonUtils.getJsonArrayByPath(config, "rooms");
                    if(rooms != null) {
                        roomNames.clear();
                        for(int i = 0; i < rooms.length(); i++) {
                            // A room without a name is shown as "Room " plus its index, for
                            // example "Room 2".
                            roomNames.add(rooms.getJSONObject(i).optString("name", "Room " + i));
                        }
                        // Once set, onResume() no longer starts a new fetch until the view is recreated.
                        roomsLoaded = true;

                        loadContentProvider();
                        if(!roomNames.isEmpty()) {
                            // Sets the title for the page already showing; the emptiness check
                            // keeps roomNames.get from failing.
                            onOffsetChanged(bookingPager.getCurrentItem());
                        }

                    } else {
                        Log.w(TAG, "No array found at " + getItemContentKey());
                        parseContent("No bookings to display");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Could not read result as json array", e);
                    parseContent("No bookings to display");
                }
            } else {
                Log.e(TAG, "Unexpected status code: " +statusCode);
                parseContent("Could not fetch bookings");

            }
            // Runs for every reply, successful or not, so the spinner does not stay after a
            // response.
            hideProgress();

            bookingPager.setVisibility(View.VISIBLE);




        }



        @Override
        public void onError(String error) {
            Log.e(TAG, "Could not connect to backend.");
            // A failed connection, like a non-2xx reply, leaves roomsLoaded false, so the next
            // onResume tries again.
            hideProgress();
            parseContent("No bookings to display");

        }
    };

    private void hideProgress() {
        loadProgress.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to the started state; onStop unregisters from the same activity.
        backendCallback.register(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        backendCallback.unregister(getActivity());
    }

    private void parseContent(String message) {

        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);

    }

    private void onOffsetChanged(int position) {
        // The position must be a valid index into roomNames.
        title.setText(roomNames.get(position));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A loaded fragment keeps its lists across resumes. onCreateView clears the flag, so a
        // rebuilt view fetches again.
        if(!roomsLoaded) {
            loadConfig();
        }
    }

    private void loadConfig() {
        String path = getOwnConfigString("path");
        String backend =  getOwnConfigString("backend");
        // With either key missing nothing is requested and the progress bar is left as it was.
        if(path != null && backend != null) {
            errorMessage.setVisibility(View.GONE);
            loadProgress.setVisibility(View.VISIBLE);
            // The callback's action routes the reply to backendCallback, and the body arrives as a
            // string that onResult parses.
            BackendRequests.startGet(getActivity(), path, backendCallback.getAction(), backend, ResultType.STRING);
        }
    }

    private String getOwnConfigString(String key) {
        String result = null;
        JSONObject config = getConfig();
        if(config != null) {
            // A missing key yields null here, which callers treat as not configured.
            result = config.optString(key, null);
        }
        if(result == null) {
            Log.w(TAG, "No " + key + " in configuration");
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup parentContainer = (ViewGroup) v.findViewById(AppResources.IdRes.content);
        // The booking layout is attached inside the base fragment's content area, and every view
        // below is looked up in it.
        View contentContainer = inflater.inflate(AppResources.LayoutIds.booking,parentContainer,true);

        bookingContainer = (LinearLayout) contentContainer.findViewById(AppResources.IdRes.booking);
        title = (TextView) contentContainer.findViewById(AppResources.IdRes.title);
        errorMessage = (TextView) contentContainer.findViewById(AppResources.IdRes.error_message);
        loadProgress = (ProgressBar) contentContainer.findViewById(AppResources.IdRes.load_progress);

        bookingPager = (ViewPager) contentContainer.findViewById(AppResources.IdRes.booking_pager);
        // Cleared so the next onResume fetches data for this new view hierarchy.
        roomsLoaded = false;

        ImageView infoIcon = (ImageView)  contentContainer.findViewById(AppResources.IdRes.info);
        ImageView chooserIcon = (ImageView)  contentContainer.findViewById(AppResources.IdRes.chooser);

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        chooserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering on click lets onCreateContextMenu fill the chooser with room names
                // before it is shown.
                registerForContextMenu(v);
                v.showContextMenu();
            }
        });

        applyTheme(contentContainer, getBindingHelper());

        return configureContainer(v);
    }

    private void loadContentProvider() {

        if(rooms != null) {

            // The step comes from the response and is in seconds. With 0 or no value, no lists and
            // no pager adapter are created.
            int timeSlotInterval = config.optInt("stepInterval", 0);

            if(timeSlotInterval != 0) {

                // One label list is shared by every room's adapter, so all pages have the same
                // rows.
                List<String> timeSlots = buildTimeSlots(timeSlotInterval);

                //Set adapter for each room list
                ArrayList<ListView> listViews = new ArrayList<>();
                for(int i = 0; i < rooms.length(); i++) {
                    ListView bookingList = new ListView(getActivity());
                    bookingList.setDivider(null);
                    // Styling comes from the fragment's own configuration, while the room data
                    // comes from the response.
                    BookingCellAdapter cellAdapter = new BookingCellAdapter(getActivity(),getConfig(),rooms.optJSONObject(i), timeSlots, timeSlotInterval);
                    bookingList.setAdapter(cellAdapter);
                    listViews.add(bookingList);
                }

                //Find and set adapter for horizontal paging
                BookingPagerAdapter bookingPagerAdapter = new BookingPagerAdapter(listViews);
                bookingPager.setAdapter(bookingPagerAdapter);
                bookingPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    @Override
                    public void onPageSelected(int i) {
                        onOffsetChanged(i);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

                for (ListView listView : listViews) {
                    // A scroll on any list copies the current page's position to every list, so
                    // switching rooms keeps the same time of day in view.
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {

                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            ((BookingPagerAdapter) bookingPager.getAdapter()).restoreAllScrollStates(bookingPager);
                        }
                    });
                }
            }
        }
    }

    private List<String> buildTimeSlots(int timeSlotInterval) {
        List<String> timeSlots;

        // Without a response there are no opening hours to read, so no labels are built.
        if(config == null) {
            timeSlots = new ArrayList<>();
        } else {
            timeSlots = new ArrayList<>();
            try {
                // openStart and openEnd are "HH:MM" strings. A missing key or a bad format is
                // caught below, and the labels built so far are returned.
                String startTime = config.getString("openStart");
                String endTime = config.getString("openEnd");

                int nextTimeSlot = 0;
                nextTimeSlot += Integer.parseInt(startTime.substring(0, 2)) * 3600;
                nextTimeSlot += Integer.parseInt(startTime.substring(3, 5)) * 60;
                int endTimeInSeconds = 0;
                endTimeInSeconds += Integer.parseInt(endTime.substring(0, 2)) * 3600;
                endTimeInSeconds += Integer.parseInt(endTime.substring(3, 5)) * 60;

                // The end is exclusive: openStart "08:00", openEnd "10:00" and a step of 1800 give
                // 08:00, 08:30, 09:00 and 09:30.
                while (nextTimeSlot < endTimeInSeconds) {
                    String slotValue = "";
                    int hours = nextTimeSlot / 3600;
                    slotValue += String.format("%02d", hours) + ":";
                    int minutes = (nextTimeSlot % 3600) / 60;
                    slotValue += String.format("%02d", minutes);
                    nextTimeSlot += timeSlotInterval;
                    timeSlots.add(slotValue);
                }
            } catch (Exception e) {
                Log.d(TAG, "Failed to parse content.", e);
            }
        }

        return timeSlots;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.MenuIds.add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        // Until a response has arrived, every item is reported as handled and nothing runs.
        if(config != null) {
            if(item.getItemId() == AppResources.IdRes.add) {
                // The add action comes from the fragment configuration, and the fetched response
                // is passed to it as its selection, which the booking form reads.
                new Action.Builder()
                        .applyJson(getActivity(), getConfig().optJSONObject("addaction"), null)
                        .setSelection(config.toString())
                        .buildAndPerform(getActivity());
            } else {
                result = super.onOptionsItemSelected(item);
            }

        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Before the rooms load, the chooser gets no header and no items.
        if(rooms != null) {
            menu.setHeaderTitle("Choose room");
            for(int i = 0; i < rooms.length(); i++) {
                // The item id is the room index, which onContextItemSelected() uses directly as the pager page.
                menu.add(0, i, 0, roomNames.get(i));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if(rooms == null) {
            return false;
        }

        int id = item.getItemId();
        // The item id is a room index and therefore a page index; an actual page change then
        // updates the title through onPageSelected.
        bookingPager.setCurrentItem(id, true);

        return true;

    }

    private void applyTheme(View v, ThemeResources bindingHelper) {

        RelativeLayout menuDivider = (RelativeLayout) v.findViewById(AppResources.IdRes.menu_divider);
        // These colors are fixed in code; only the title font comes from the theme, under the name
        // "menuTitle".
        bookingContainer.setBackgroundColor(Color.parseColor("#ffffff"));
        menuDivider.setBackgroundColor(Color.parseColor("#ff661a"));
        bindingHelper.applyFont(title,"menuTitle");
        title.setTextColor(Color.parseColor("#ffffff"));

    }


    public static class BookingFragmentFactory implements ScreenProvider {

        @Override
        public Fragment createFragment(Action action) {
            return newFragment(action);
        }

        public BookingFragment newFragment(Action action) {
            return (BookingFragment) DynappBaseFragment.attachAction(new BookingFragment(), action);
        }

        @Override
        public ScreenType getScreenType() {
            // The booking screen is offered as a detail screen.
            return ScreenType.DETAIL;
        }
    }

}
