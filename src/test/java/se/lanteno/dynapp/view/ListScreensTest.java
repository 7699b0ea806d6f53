/*
 * Tests the list screens (list, grid, table, calendar and count) by storing an items.json content
 * item and a screen config item, starting the app on a root action that names the config, and then
 * checking the shown texts and the action that a tap or long press starts. The open, tap and
 * assertOpensText helpers are public static along with the fixtures, so other tests can reuse
 * them. The tap helper climbs from the shown text to a clickable view or a list row, as a finger's
 * tap would reach it, then reads the fullAction extra of the started screen. The whole class
 * renders natively on a 360 by 640 dp xhdpi screen so that the screenshots have a fixed size.
 */
package se.lanteno.dynapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.ReadStateManager;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventScope;

/**
 * The list screens open as the app's root screen on a content item, show its items, and a tap on
 * an item runs its detail action: view-list, view-grid, view-table, view-calendar, view-count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListScreensTest {

    /**
     * Both bindings are lookups, so each cell's title and subtitle views show the item's title and
     * subtitle keys.
     */
    public static final String ITEMBINDINGS = "\"itembindings\":[{\"view\":\"title\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}},"
            + "{\"view\":\"subtitle\",\"source\":{\"type\":\"lookup\",\"value\":\"subtitle\"}}]";
    /**
     * The detail action takes its parameter from the item's text key, so a tap on Beta opens
     * view-text on hours.txt.
     */
    public static final String DETAIL = "\"detailaction\":\"view-text\",\"detailparameter\":\"$text\"";

    public static String items() {
        // Both items fall on today in the default time zone, which puts them on the calendar's
        // opening day.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return "{\"items\":[{\"title\":\"Alpha\",\"subtitle\":\"First letter\",\"text\":\"about.txt\",\"day\":\"" + today + "\"},"
                + "{\"title\":\"Beta\",\"subtitle\":\"Second letter\",\"text\":\"hours.txt\",\"day\":\"" + today + "\"}]}";
    }

    /**
     * Starts the app with a root action opening the screen on config item config-screen.json and
     * content item items.json.
     */
    public static DynappActivity open(String screen, String config, String content) throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "items.json", content);
        AppRun.putItem(app, "config-screen.json", config);
        // The config is given as the name of a stored item, where the literal test passes the
        // object inline.
        return AppRun.start(new JSONObject().put("action", screen).put("title", "Screen")
                .put("config", "config-screen.json").toString());
    }

    /**
     * Taps the shown text as a finger does (the view's own click listener, else its row in a list
     * or grid, where enabled) and returns the action of the screen that the tap starts.
     */
    public static Action tap(DynappActivity main, String text) throws Exception {
        View view = AppRun.findShownText(main.getWindow().getDecorView(), text);
        assertNotNull(text + " shown", view);
        while (true) {
            ViewParent parent = view.getParent();
            // A view's own click listener wins over its row, matching how a touch reaches the
            // innermost clickable view.
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
            // Once the parent is a list or grid, the row's position is tapped, but only if the
            // adapter enables it; section headers are not enabled.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                assertTrue(text + " can be tapped", ((ListAdapter) list.getAdapter()).isEnabled(position));
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            view = (View) parent;
        }
        // Idling the main looper runs the posted work that starts the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) {
            // Some screens start from the application context rather than the activity, so that
            // queue is tried second.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("a tap on " + text + " starts a screen", next);
        return next.getParcelableExtra("fullAction");
    }

    public static void assertOpensText(Action action, String parameter) {
        assertEquals("view-text", action.getActionName());
        assertEquals(parameter, action.getParameter());
    }

    @Test
    public void listShowsItemsAndATapOpensTheDetail() throws Exception {
        DynappActivity main = open("view-list", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"},"
                + ITEMBINDINGS + "," + DETAIL + "}", items());
        AppRun.waitForTexts(main, "Alpha", "First letter", "Beta", "Second letter");
        AppRun.saveScreenshot(main, new File("target/screenshots/view-list.png"));

        // Beta's text key is hours.txt.
        assertOpensText(tap(main, "Beta"), "hours.txt");
    }

    @Test
    public void listTakesItsConfigInlineAsALiteralSource() throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "items.json", items());
        String config = "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"}," + ITEMBINDINGS + "}";
        // The config goes inline as a literal source object instead of naming config-screen.json.
        DynappActivity main = AppRun.start(new JSONObject().put("action", "view-list")
                .put("config", new JSONObject().put("type", "literal").put("value", config)).toString());

        AppRun.waitForTexts(main, "Alpha", "Beta");
    }

    @Test
    public void listOnEmptyContentShowsItsEmptyMessage() throws Exception {
        DynappActivity main = open("view-list", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"},"
                + ITEMBINDINGS + ",\"emptymessage\":\"Nothing here\"}", "{\"items\":[]}");
        AppRun.waitForTexts(main, "Nothing here");
    }

    @Test
    public void listLongPressRunsTheLongPressAction() throws Exception {
        final DynappActivity main = open("view-list", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"}," + ITEMBINDINGS
                + ",\"longpressaction\":{\"action\":\"view-text\",\"parameter\":\"$text\"}}", items());
        AppRun.waitForTexts(main, "Alpha", "Beta");

        // Row 1 is Beta, since this list has no section headers.
        ListView list = (ListView) main.findViewById(android.R.id.list);
        View row = list.getChildAt(1);
        // The long click listener is called directly with the row's view, position and id, as the
        // list would call it.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertOpensText((Action) shadowOf(main).getNextStartedActivity().getParcelableExtra("fullAction"), "hours.txt");
    }

    @Test
    public void listSearchKeepsTheItemsWhoseKeysMatch() throws Exception {
        final DynappActivity main = open("view-list", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"}," + ITEMBINDINGS
                + ",\"searchkeys\":[\"title\"]}", items());
        AppRun.waitForTexts(main, "Alpha", "Beta");

        Toolbar toolbar = findToolbar(main.getWindow().getDecorView());
        MenuItem search = toolbar.getMenu().findItem(AppResources.IdRes.action_search);
        // The search item is expanded first so that its action view is the live SearchView; a
        // query submitted as "bet" must then still match "Beta", so the match ignores case.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bet", true);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.findShownText(main.getWindow().getDecorView(), "Alpha") == null;
            }
        });
        AppRun.waitForTexts(main, "Beta");
    }

    /**
     * It walks the tree depth first, like find, and returns the first toolbar.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listBadgesTheUnreadItems() throws Exception {
        Application app = AppRun.bootstrap();
        // hours.txt is marked read before the screen opens, which leaves Beta read and Alpha
        // unread.
        ReadStateManager.getInstance(app).markRead("hours.txt");
        DynappActivity main = open("view-list", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"}," + ITEMBINDINGS
                + ",\"itembadge\":{\"type\":\"item\",\"value\":\"$text\",\"override\":\"New\"}}", items());
        List<String> texts = AppRun.waitForTexts(main, "Alpha", "Beta", "New");

        // The first and last index are equal only when "New" shows exactly once.
        assertEquals("only the unread item has a badge: " + texts, texts.indexOf("New"), texts.lastIndexOf("New"));
        // The badge shows before Beta's title in the text order, which places it on Alpha's row.
        assertTrue(texts.indexOf("New") < texts.indexOf("Beta"));
    }

    @Test
    public void listSelectTriggerSelectsTheMatchingItemsAndPostsTheSelection() throws Exception {
        DynappActivity main = open("view-list", "{\"content\":\"items.json\",\"viewid\":\"letters\","
                + "\"layout\":{\"cell\":\"cell-default\"}," + ITEMBINDINGS + ","
                + "\"selecttriggers\":[{\"topic\":\"pick\",\"triggerid\":\"second\",\"key\":\"title\",\"value\":\"Beta\"}]}", items());
        AppRun.waitForTexts(main, "Alpha", "Beta");

        EventBus bus = main.getEventBus();
        // The scene event on topic "pick" fires the trigger, which selects the items whose title
        // equals Beta.
        bus.post(new Event(EventScope.SCENE, "pick", "now", false));
        shadowOf(Looper.getMainLooper()).idle();

        // The selection is posted sticky under the view's id "letters", and the trigger's own id
        // gets a flag of "true".
        String selection = bus.getSticky("event:view/letters/selection").getValue();
        assertTrue(selection, selection.contains("Beta") && !selection.contains("Alpha"));
        assertEquals("true", bus.getSticky("event:view/letters/selection/second").getValue());
    }

    @Test
    public void listGroupsItemsUnderSectionHeadersThatATapLeavesAlone() throws Exception {
        // sectionkey groups the items by their group key, so the headers Vowels and Consonants
        // show above their items.
        DynappActivity main = open("view-list", "{\"content\":\"items.json\",\"sectionkey\":\"group\","
                + "\"layout\":{\"cell\":\"cell-default\"}," + ITEMBINDINGS + "," + DETAIL + "}",
                "{\"items\":[{\"title\":\"Alpha\",\"group\":\"Vowels\",\"text\":\"about.txt\"},"
                + "{\"title\":\"Beta\",\"group\":\"Consonants\",\"text\":\"hours.txt\"}]}");
        AppRun.waitForTexts(main, "Vowels", "Alpha", "Consonants", "Beta");

        View header = AppRun.findShownText(main.getWindow().getDecorView(), "Consonants");
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The header's position is disabled in the adapter, so a tap on it starts no detail.
        assertFalse("a tap on a section header is no item click", list.getAdapter().isEnabled(list.getPositionForView(header)));
        assertOpensText(tap(main, "Beta"), "hours.txt");
    }

    @Test
    public void gridShowsItemsAndATapOpensTheDetail() throws Exception {
        // A layout of three columns lays out the grid cells three to a row.
        DynappActivity main = open("view-grid", "{\"content\":\"items.json\",\"layout\":{\"columns\":3,\"cell\":\"gridcell-image_title\"},"
                + ITEMBINDINGS + "," + DETAIL + "}", items());
        AppRun.waitForTexts(main, "Alpha", "Beta");
        AppRun.saveScreenshot(main, new File("target/screenshots/view-grid.png"));
        // A row of three columns is as high as the image, and the title keeps its line.
        assertTrue(AppRun.findShownText(main.getWindow().getDecorView(), "Alpha").getHeight() > 0);

        assertOpensText(tap(main, "Alpha"), "about.txt");
    }

    @Test
    public void gridOnEmptyContentShowsItsEmptyMessage() throws Exception {
        DynappActivity main = open("view-grid", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"gridcell-image_title\"},"
                + ITEMBINDINGS + ",\"emptymessage\":\"Nothing here\"}", "{\"items\":[]}");
        AppRun.waitForTexts(main, "Nothing here");
    }

    @Test
    public void tableShowsColumnsAndATapOpensTheRowDetail() throws Exception {
        // With showheaders the column titles Name and About form a header row above two columns of
        // half the width each.
        DynappActivity main = open("view-table", "{\"content\":\"items.json\",\"layout\":{\"showheaders\":true,\"columns\":["
                + "{\"view\":\"title\",\"type\":\"text\",\"width\":\"50%\",\"title\":\"Name\"},"
                + "{\"view\":\"subtitle\",\"type\":\"text\",\"width\":\"50%\",\"title\":\"About\"}]},"
                + ITEMBINDINGS + "," + DETAIL + "}", items());
        AppRun.waitForTexts(main, "Name", "About", "Alpha", "First letter", "Beta", "Second letter");

        // Tapping the subtitle cell climbs to its row, so any column opens the row's detail.
        assertOpensText(tap(main, "Second letter"), "hours.txt");
    }

    @Test
    public void tableLongPressRunsTheRowActionAndLeavesSectionHeadersAlone() throws Exception {
        DynappActivity main = open("view-table", "{\"content\":\"items.json\",\"sectionkey\":\"group\",\"layout\":{\"columns\":["
                + "{\"view\":\"title\",\"type\":\"text\",\"width\":\"100%\"}]}," + ITEMBINDINGS
                + ",\"longpressaction\":{\"action\":\"view-text\",\"parameter\":\"$text\"}}",
                "{\"items\":[{\"title\":\"Alpha\",\"group\":\"Vowels\",\"text\":\"about.txt\"}]}");
        AppRun.waitForTexts(main, "Vowels", "Alpha");

        ListView list = (ListView) main.findViewById(android.R.id.list);
        for (String text : new String[] {"Vowels", "Alpha"}) {
            View row = AppRun.findShownText(main.getWindow().getDecorView(), text);
            // The shown text sits inside its row, so the climb stops at the list's direct child,
            // whose position the list can report.
            while (row.getParent() != list) {
                row = (View) row.getParent();
            }
            int position = list.getPositionForView(row);
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Only Alpha's long press starts a screen; the empty queue after it shows that the
        // header's long press started none.
        assertOpensText((Action) shadowOf(main).getNextStartedActivity().getParcelableExtra("fullAction"), "about.txt");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void calendarShowsTheItemsOfTodayAndATapOpensTheDetail() throws Exception {
        DynappActivity main = open("view-calendar", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"},"
                + "\"datesource\":\"day\",\"dateformat\":\"yyyy-MM-dd\"," + ITEMBINDINGS + "," + DETAIL + "}", items());
        List<String> texts = AppRun.waitForTexts(main, "Alpha", "Beta");
        // The text order puts Mon before Sun when the week starts on Monday.
        assertTrue("weekday labels run Monday first as the days do: " + texts, texts.indexOf("Mon") < texts.indexOf("Sun"));

        assertOpensText(tap(main, "Alpha"), "about.txt");
    }

    @Test
    public void calendarWithoutItemBindingsShowsItsRowsAndATapOpensTheDetail() throws Exception {
        DynappActivity main = open("view-calendar", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"},"
                + "\"datesource\":\"day\",\"dateformat\":\"yyyy-MM-dd\"," + DETAIL + "}", items());
        final ListView list = (ListView) main.findViewById(AppResources.IdRes.calendarList);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list holds one row for the calendar and one row for each of today's two
                // items.
                return list.getChildCount() == 1 + 2;
            }
        });

        // Row 0 is the calendar; Alpha's row follows it.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensText((Action) shadowOf(main).getNextStartedActivity().getParcelableExtra("fullAction"), "about.txt");
    }

    @Test
    public void calendarShowsTheItemsOfTheChosenDay() throws Exception {
        Calendar other = Calendar.getInstance();
        // The other day is tomorrow unless today ends the month, in which case it is yesterday,
        // e.g. the 31st of a 31 day month gives the 30th, so it stays in the month shown.
        other.add(Calendar.DATE, other.get(Calendar.DAY_OF_MONTH) == other.getActualMaximum(Calendar.DAY_OF_MONTH) ? -1 : 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        final DynappActivity main = open("view-calendar", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"},"
                + "\"datesource\":\"day\",\"dateformat\":\"yyyy-MM-dd\"," + ITEMBINDINGS + "}",
                "{\"items\":[{\"title\":\"Alpha\",\"day\":\"" + format.format(new Date()) + "\"},"
                + "{\"title\":\"Beta\",\"day\":\"" + format.format(other.getTime()) + "\"}]}");
        AppRun.waitForTexts(main, "Alpha");
        assertNull(AppRun.findShownText(main.getWindow().getDecorView(), "Beta"));

        // The day's number shows once in its month; a number below 15 may show again after it,
        // one from 15 on may show before it, in the neighbouring months' days.
        int day = other.get(Calendar.DAY_OF_MONTH);
        View dayView = null;
        // The grid has 42 day cells, six weeks of seven, with ids day01 to day42.
        for (int i = 1; i <= 42; i++) {
            View cell = main.findViewById(main.getResources().getIdentifier(String.format("day%02d", i), "id", main.getPackageName()));
            // The rule keeps the first match for days below 15 and the last for later days, e.g.
            // day 3 also shows in next month's trailing cells and day 28 in last month's leading
            // cells.
            if (cell != null && AppRun.findShownText(cell, String.valueOf(day)) != null && (dayView == null || day >= 15)) {
                dayView = cell;
            }
        }
        dayView.performClick();
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.findShownText(main.getWindow().getDecorView(), "Alpha") == null;
            }
        });
        AppRun.waitForTexts(main, "Beta");
    }

    @Test
    public void calendarOnEmptyContentShowsItsEmptyMessage() throws Exception {
        DynappActivity main = open("view-calendar", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"cell-default\"},"
                + "\"datesource\":\"day\",\"dateformat\":\"yyyy-MM-dd\"," + ITEMBINDINGS + ",\"emptymessage\":\"Nothing here\"}", "{\"items\":[]}");
        AppRun.waitForTexts(main, "Nothing here");
    }

    @Test
    public void countShowsTheNumberOfItemsAndATapRunsItsAction() throws Exception {
        // With no bindings, the count screen shows the number of items, 2, and a tap on it runs
        // its own action, not a per-item one.
        DynappActivity main = open("view-count", "{\"content\":\"items.json\",\"bindings\":[],"
                + "\"action\":{\"action\":\"view-text\",\"parameter\":\"about.txt\"}}", items());
        AppRun.waitForTexts(main, "2");

        assertOpensText(tap(main, "2"), "about.txt");
    }
}
