/*
 * Opens each menu screen type as the app's root with the same config and entries, waits until the
 * entry texts show, then taps one entry and checks that the text screen it opens reads that
 * entry's parameter file. The open, tap and assertOpensText helpers come from ListScreensTest, and
 * the fixed screen qualifiers give every run the same size.
 */
package se.lanteno.dynapp.menu;

import static se.lanteno.dynapp.view.ListScreensTest.assertOpensText;
import static se.lanteno.dynapp.view.ListScreensTest.open;
import static se.lanteno.dynapp.view.ListScreensTest.tap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;

/**
 * The menu screens open as the app's root screen on a menu item array, show each entry, and a tap
 * on an entry runs its action: view-menu, view-menugrid, view-toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuScreensTest {

    /**
     * Two entries that each run view-text on a different file; titles and subtitles are what the
     * tests wait for, and the parameter is what assertOpensText checks.
     */
    private static final String MENU = "[{\"title\":\"About\",\"subtitle\":\"What it shows\",\"action\":\"view-text\",\"parameter\":\"about.txt\"},"
            + "{\"title\":\"Hours\",\"subtitle\":\"When it is open\",\"action\":\"view-text\",\"parameter\":\"hours.txt\"}]";

    /**
     * The content key names the item that holds the entries.
     */
    private static final String CONFIG = "{\"content\":\"items.json\"}";

    @Test
    public void menuListsItsEntriesAndATapRunsTheEntry() throws Exception {
        DynappActivity main = open("view-menu", CONFIG, MENU);
        // Only the list waits for subtitles; the grid and toolbar tests wait for titles alone.
        AppRun.waitForTexts(main, "About", "What it shows", "Hours", "When it is open");

        // Tapping the second entry shows the action comes from the tapped entry and not the first
        // one.
        assertOpensText(tap(main, "Hours"), "hours.txt");
    }

    @Test
    public void menuGridShowsItsEntriesAndATapRunsTheEntry() throws Exception {
        DynappActivity main = open("view-menugrid", CONFIG, MENU);
        AppRun.waitForTexts(main, "About", "Hours");

        assertOpensText(tap(main, "About"), "about.txt");
    }

    @Test
    public void toolbarShowsItsEntriesAndATapRunsTheEntry() throws Exception {
        DynappActivity main = open("view-toolbar", CONFIG, MENU);
        AppRun.waitForTexts(main, "About", "Hours");

        assertOpensText(tap(main, "Hours"), "hours.txt");
    }
}
