/*
 * Starts the app with a container screen as its root and checks the screens it holds. Each test
 * stores the items it needs, starts the app with an action of the tested type, waits for texts
 * from the sample items, and for tabs and segments taps a label and waits for the chosen screen's
 * text. Native graphics and fixed qualifiers let settle draw real frames, pixels be sampled and
 * screenshots be saved. Dialog tests perform an action in the running activity and look for texts
 * in the dialog's own window. tearDown finishes whatever activity the test kept in main.
 */
package se.lanteno.dynapp.view;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.R;

/**
 * Container screens opened from the app's start show the screens they hold; tabs and segments
 * switch between them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContainerScreensTest {

    /**
     * Where the top-tabs test saves its screenshot after the tabs have settled.
     */
    static final File TABS_SCREENSHOT = new File("target/screenshots/tabs.png");

    /**
     * Child screen actions built from view-text or view-list with a title; the titles become tab
     * or segment labels.
     */
    private static final String ABOUT = "{\"action\":\"view-text\",\"parameter\":\"about.txt\",\"title\":\"About\"}";
    private static final String HOURS = "{\"action\":\"view-text\",\"parameter\":\"hours.txt\",\"title\":\"Hours\"}";
    private static final String MUSEUM = "{\"action\":\"view-text\",\"parameter\":\"museum.txt\",\"title\":\"Museum\"}";
    private static final String PLACES = "{\"action\":\"view-list\",\"config\":\"config-places.json\",\"title\":\"Places\"}";
    /**
     * Texts expected on the screen of about.txt, hours.txt and museum.txt.
     */
    private static final String ABOUT_TEXT = "This is the sample content";
    private static final String HOURS_TEXT = "Lighthouse: daily 10-16";
    private static final String MUSEUM_TEXT = "The harbour museum tells";

    /**
     * Set by open or by a test itself, and finished in tearDown.
     */
    private DynappActivity main;

    @After
    public void tearDown() {
        if (main != null) {
            main.finish();
        }
    }

    /** Starts the app with a root screen of the given type reading config-container.json. */
    private DynappActivity open(String type, String config) throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "config-container.json", config);
        // The root action's config key names the item stored just above.
        main = AppRun.start("{\"action\":\"" + type + "\",\"title\":\"Container\",\"config\":\"config-container.json\"}");
        return main;
    }

    /** Waits until the texts show on the main screen. */
    private void see(String... expected) throws Exception {
        AppRun.waitForTexts(main, expected);
    }

    /** Lets animations run for a second of app time, drawing a frame every 16 ms. */
    private void settle() {
        View decor = main.getWindow().getDecorView();
        // The canvas matches the decor's size so each frame is drawn in full.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms advance 960 ms of looper time, and each step draws a frame so
        // animations that run on draw can move on.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Taps the shown text, or the nearest clickable view holding it. */
    private void tap(String text) throws Exception {
        see(text);
        View view = AppRun.findShownText(main.getWindow().getDecorView(), text);
        // Labels can sit inside a clickable parent, so the walk goes up until the click has a
        // target.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Performs the action JSON in the main activity, as a cell tap in it does. */
    private DialogFragment showDialog(String json) throws Exception {
        Action action = new Action.Builder().applyJson(main, new JSONObject(json), null, false).build(main);
        assertTrue(action.perform(main));
        main.getSupportFragmentManager().executePendingTransactions();
        // The performed dialog action is looked up under the "dialog" tag.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void waitForDialogTexts(final DialogFragment dialog, final String... expected) throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> texts = new ArrayList<>();
                // A dialog has its own window, so the texts are collected from it and not from the
                // activity.
                AppRun.collectShownTexts(dialog.getDialog().getWindow().getDecorView(), texts);
                for (String text : expected) {
                    // The texts are matched against the joined list, so a text inside a longer one
                    // counts as shown.
                    if (!String.valueOf(texts).contains(text)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Asserts that each shown text view with one of the texts draws it in a colour that is not transparent. */
    private void assertDrawnInAColour(String... texts) {
        ArrayList<View> found = new ArrayList<>();
        for (String text : texts) {
            // FIND_VIEWS_WITH_TEXT matches a case-insensitive substring, and each text adds its
            // matches to the same list.
            main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        for (View view : found) {
            // Only views on screen are checked; alpha 0 would be an invisible text colour.
            if (AppRun.isOnScreen(view)) {
                assertNotEquals(((TextView) view).getText().toString(), 0, Color.alpha(((TextView) view).getCurrentTextColor()));
            }
        }
    }

    @Test
    public void topTabsShowTheChosenTab() throws Exception {
        Application app = AppRun.bootstrap();
        // The first tab lists places, so its "Harbour museum" shows at start.
        AppRun.putItem(app, "top.json", "[" + PLACES + "," + HOURS + "]");
        open("view-tabs-top", "{\"content\":\"top.json\"}");
        see("Places", "Hours", "Harbour museum");
        settle();
        AppRun.saveScreenshot(main, TABS_SCREENSHOT);

        tap("Hours");
        settle();
        see(HOURS_TEXT);
    }

    @Test
    public void bottomTabsShowTheChosenTabAndTheRestUnderMore() throws Exception {
        Application app = AppRun.bootstrap();
        StringBuilder items = new StringBuilder("[" + ABOUT + "," + HOURS);
        // Items 3 to 6 make six tabs with About and Hours; "Item 5" and "Item 6" are expected
        // under More.
        for (int i = 3; i <= 6; i++) {
            items.append(",{\"action\":\"view-text\",\"parameter\":\"museum.txt\",\"title\":\"Item " + i + "\"}");
        }
        AppRun.putItem(app, "bottom.json", items.append("]").toString());
        open("view-tabs-bottom", "{\"content\":\"bottom.json\"}");
        see("About", "Hours", ABOUT_TEXT);
        // The tab labels must be drawn in a colour that is not transparent.
        assertDrawnInAColour("About", "Hours");

        tap("Hours");
        see(HOURS_TEXT);
        tap("More");
        see("Item 5", "Item 6");
    }

    @Test
    public void stackShowsEachChild() throws Exception {
        open("view-stack", "{\"stack\":[" + ABOUT + "," + HOURS + "]}");
        // A stack shows both children at once.
        see(ABOUT_TEXT, HOURS_TEXT);
    }

    @Test
    public void verticalLayoutShowsEachChild() throws Exception {
        // The children ask for 200 and 100 height, the second also with weight 1.
        open("view-vertical-layout", "{\"layout\":{\"views\":["
                + "{\"action\":\"view-text\",\"parameter\":\"about.txt\",\"height\":200},"
                + "{\"action\":\"view-text\",\"parameter\":\"hours.txt\",\"height\":100,\"weight\":1}]}}");
        see(ABOUT_TEXT, HOURS_TEXT);
    }

    @Test
    public void screensDrawTheirTextsInTheBuiltInThemeColours() throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "entries.json", "[{\"title\":\"Entry\",\"subtitle\":\"Entry detail\",\"action\":\"view-text\",\"parameter\":\"about.txt\"}]");
        AppRun.putItem(app, "config-entries.json", "{\"content\":\"entries.json\"}");
        // The table config has one "Place" column bound to $title over places.json; the count
        // screen with the same config is expected to show "3".
        AppRun.putItem(app, "config-table.json", "{\"content\":\"places.json\",\"layout\":{\"showheaders\":true,\"columns\":["
                + "{\"view\":\"title\",\"type\":\"text\",\"width\":\"100%\",\"title\":\"Place\"}]},"
                + "\"itembindings\":[{\"view\":\"title\",\"source\":\"$title\"}]}");
        open("view-vertical-layout", "{\"layout\":{\"views\":["
                + "{\"action\":\"view-toolbar\",\"config\":\"config-entries.json\",\"height\":60},"
                + "{\"action\":\"view-count\",\"config\":\"config-table.json\",\"height\":60},"
                + "{\"action\":\"view-menugrid\",\"config\":\"config-entries.json\",\"height\":150},"
                + "{\"action\":\"view-table\",\"config\":\"config-table.json\",\"height\":150}]}}");
        see("Entry", "Entry detail", "3", "Place", "Harbour museum");
        AppRun.saveScreenshot(main, new File("target/screenshots/theme-colours.png"));
        assertDrawnInAColour("Entry", "Entry detail", "3", "Place", "Harbour museum");
    }

    @Test
    public void linearLayoutShowsScreensAndCells() throws Exception {
        // Children here use view and config keys, and a viewcell-button cell sits beside a screen.
        open("view-linear-layout", "{\"layout\":{\"children\":[{\"weight\":1,\"views\":["
                + "{\"view\":\"view-text\",\"config\":\"about.txt\",\"height\":200},"
                + "{\"view\":\"viewcell-button\",\"config\":{\"label\":\"Layout button\"},\"height\":60}]}]}}");
        see(ABOUT_TEXT, "Layout button");
    }

    @Test
    public void cellWrapperShowsItsCell() throws Exception {
        // The title of cell-default is bound to a literal value.
        open("view-cell-wrapper", "{\"layout\":{\"cell\":\"cell-default\"},"
                + "\"bindings\":[{\"view\":\"title\",\"source\":{\"type\":\"literal\",\"value\":\"Wrapped cell\"}}]}");
        see("Wrapped cell");
    }

    @Test
    public void segmentsShowTheChosenSegment() throws Exception {
        open("view-segments", "{\"views\":[" + ABOUT + "," + HOURS + "]}");
        see("About", "Hours", ABOUT_TEXT);

        tap("Hours");
        settle();
        see(HOURS_TEXT);
        // The unchecked segment's label stands out from the bar drawn around it.
        View decor = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The first child of the segmented controller is the About label, unchecked after the tap
        // on Hours.
        TextView about = (TextView) ((ViewGroup) main.findViewById(R.id.segmentedController)).getChildAt(0);
        int[] at = new int[2];
        about.getLocationInWindow(at);
        // The pixel sampled 6 px in from the label's left edge at half its height must differ from
        // the label's text colour.
        assertNotEquals(about.getCurrentTextColor(), shot.getPixel(at[0] + 6, at[1] + about.getHeight() / 2));
    }

    @Test
    public void segmentsMenuItemsInTheToolbarOpenTheirScreen() throws Exception {
        open("view-segments", "{\"views\":[" + ABOUT + "," + HOURS + "],\"menu\":[" + MUSEUM + "]}");
        see("About", "Hours", "Museum", ABOUT_TEXT);

        // Both the screen and its segments add the configured item; a tap on each opens its screen.
        ArrayList<View> found = new ArrayList<>();
        // More than one "Museum" view may exist, and each on-screen one is tested.
        main.getWindow().getDecorView().findViewsWithText(found, "Museum", View.FIND_VIEWS_WITH_TEXT);
        int tapped = 0;
        for (View item : found) {
            // contentEquals skips views whose text only contains "Museum".
            if (AppRun.isOnScreen(item) && "Museum".contentEquals(((TextView) item).getText())) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The click starts an activity; it is shown, checked for the museum text and
                // finished before the next item.
                Intent next = shadowOf(main).getNextStartedActivity();
                assertNotNull("menu item " + item.getId() + " opened nothing", next);
                DynappActivity opened = AppRun.show(next);
                AppRun.waitForTexts(opened, MUSEUM_TEXT);
                opened.finish();
                tapped++;
            }
        }
        // At least one menu item had to be clicked.
        assertTrue(tapped > 0);
    }

    @Test
    public void splitShowsBothPanes() throws Exception {
        // The split puts its accessory at the top with an offset of 200.
        open("view-split", "{\"mainview\":" + ABOUT + ",\"accessoryview\":" + HOURS
                + ",\"splitposition\":\"top\",\"splitoffset\":\"200\"}");
        see(ABOUT_TEXT, HOURS_TEXT);
    }

    @Test
    public void splitWithoutAccessoryShowsTheEmptyScreen() throws Exception {
        open("view-split", "{\"mainview\":" + ABOUT + "}");
        see(ABOUT_TEXT);

        // The split fragment sits in master_container, and its child manager holds the accessory
        // under "accessoryview".
        Fragment split = main.getSupportFragmentManager().findFragmentById(R.id.master_container);
        assertTrue(split.getChildFragmentManager().findFragmentByTag("accessoryview") instanceof EmptyFragment);
    }

    @Test
    public void headerAndFooterShowAroundTheScreen() throws Exception {
        open("view-text", "{\"content\":\"about.txt\","
                + "\"header\":{\"action\":\"view-text\",\"parameter\":\"hours.txt\",\"height\":100},"
                + "\"footer\":{\"action\":\"view-text\",\"parameter\":\"museum.txt\",\"height\":100}}");
        see(ABOUT_TEXT, HOURS_TEXT, MUSEUM_TEXT);
    }

    @Test
    public void drawerShowsItsScreen() throws Exception {
        // leftdraweraction sets the screen that opens in the start-side drawer.
        main = AppRun.start("{\"action\":\"view-text\",\"parameter\":\"about.txt\",\"leftdraweraction\":" + HOURS + "}");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The settle lets the drawer's slide run before its text is looked for.
        settle();
        android.view.ViewGroup dc = (android.view.ViewGroup) main.findViewById(R.id.drawer_container);
        see(HOURS_TEXT);
    }

    @Test
    public void screenWithDialogAffinityShowsInADialog() throws Exception {
        main = AppRun.start("{\"action\":\"view-text\",\"parameter\":\"about.txt\"}");
        DialogFragment dialog = showDialog("{\"action\":\"view-text\",\"parameter\":\"hours.txt\",\"affinity\":\"dialog\"}");
        // The "dialog" affinity wraps the screen in a DialogWrapperFragment.
        assertTrue(dialog instanceof DialogWrapperFragment);
        waitForDialogTexts(dialog, HOURS_TEXT);
    }

    @Test
    public void infoPopupShowsTheInfoItem() throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "info.json", "{\"title\":\"Sample info\",\"copyright\":\"Copyright notice\",\"credits\":\"Credits line\"}");
        main = AppRun.start("{\"action\":\"view-text\",\"parameter\":\"about.txt\"}");
        DialogFragment dialog = showDialog("{\"action\":\"view-info-popup\",\"parameter\":\"info.json\"}");
        waitForDialogTexts(dialog, "Sample info", "Copyright notice");
    }

    @Test
    public void popupShowsTheFirstItemInItsCell() throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "popup.json", "{\"items\":[{\"title\":\"First\"},{\"title\":\"Second\"}]}");
        // The popup-default cell's title is bound by lookup to each item's title, and only "First"
        // is expected.
        AppRun.putItem(app, "config-popup.json", "{\"layout\":{\"cell\":\"popup-default\"},"
                + "\"itembindings\":[{\"view\":\"title\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}}]}");
        main = AppRun.start("{\"action\":\"view-text\",\"parameter\":\"about.txt\"}");
        DialogFragment dialog = showDialog("{\"action\":\"view-popup\",\"parameter\":\"popup.json\",\"config\":\"config-popup.json\"}");
        waitForDialogTexts(dialog, "First");
    }
}
