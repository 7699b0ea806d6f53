/*
 * Opens each paging screen (page, grid pager, ticker and slideshow) through the helpers in
 * ListScreensTest, with a config JSON assembled from the string constants, and waits for the
 * expected texts. A tap on an item's text is then checked to open the right text item, and empty
 * content is checked to leave the screen open. The screen is fixed at 360 by 640 dp at xhdpi for
 * every test.
 */
package se.lanteno.dynapp.view;

import static org.junit.Assert.assertEquals;
import static se.lanteno.dynapp.view.ListScreensTest.DETAIL;
import static se.lanteno.dynapp.view.ListScreensTest.assertOpensText;
import static se.lanteno.dynapp.view.ListScreensTest.items;
import static se.lanteno.dynapp.view.ListScreensTest.open;
import static se.lanteno.dynapp.view.ListScreensTest.tap;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;

/**
 * The paging screens open as the app's root screen on a content item, show its items in their
 * cells, and a tap on an item runs its action: view-page, view-grid-pager, view-ticker,
 * view-slideshow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagerScreensTest {

    /**
     * An unfinished JSON fragment: it opens the itembindings array and its first binding but
     * closes neither. Each use closes them, either directly with "}]" or through TAPPABLE_TITLE.
     */
    private static final String TITLE_BINDING = "\"itembindings\":[{\"view\":\"title\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}";
    /**
     * Adds an action to the title binding, so a tap runs view-text with the item's $text; the
     * tests expect Alpha's tap to open about.txt.
     */
    private static final String TAPPABLE_TITLE = TITLE_BINDING + ",\"action\":\"view-text\",\"parameter\":\"$text\"}]";

    @Test
    public void pageShowsOnePagePerItemAndATapRunsTheItemAction() throws Exception {
        DynappActivity main = open("view-page", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"page-tickerimage\"},"
                + TAPPABLE_TITLE + "}", items());
        AppRun.waitForTexts(main, "Alpha");

        assertOpensText(tap(main, "Alpha"), "about.txt");
    }

    @Test
    public void pageOfMoreThanTwentyItemsShowsThePageNumberAmongAll() throws Exception {
        // Builds 21 items titled "Item 1" to "Item 21", with a comma before each but the first.
        StringBuilder many = new StringBuilder("{\"items\":[");
        for (int i = 1; i <= 21; i++) {
            many.append(i > 1 ? "," : "").append("{\"title\":\"Item ").append(i).append("\"}");
        }
        // "}]}" closes the title binding, the itembindings array and the config object.
        DynappActivity main = open("view-page", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"page-tickerimage\"},"
                + TITLE_BINDING + "}]}", many.append("]}").toString());
        // With 21 items the first page is expected to show "1 / 21".
        AppRun.waitForTexts(main, "Item 1", "1 / 21");
    }

    @Test
    public void pageOnEmptyContentShowsItsEmptyMessage() throws Exception {
        DynappActivity main = open("view-page", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"page-tickerimage\"},"
                + TAPPABLE_TITLE + ",\"emptymessage\":\"Nothing here\"}", "{\"items\":[]}");
        AppRun.waitForTexts(main, "Nothing here");
    }

    @Test
    public void pageWithoutAConfigOnEmptyContentOpensInsteadOfCrashing() throws Exception {
        // Builds the action directly, with no config key at all; the screen is expected to open
        // and show its title "Screen".
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "items.json", "{\"items\":[]}");
        DynappActivity main = AppRun.start(new JSONObject().put("action", "view-page").put("title", "Screen")
                .put("parameter", "items.json").toString());
        AppRun.waitForTexts(main, "Screen");
    }

    @Test
    public void gridPagerShowsItemsInRowsAndColumnsAndATapOpensTheDetail() throws Exception {
        // Two rows by two columns put four cells on a page, so Alpha and Beta are expected to show
        // together.
        DynappActivity main = open("view-grid-pager", "{\"content\":\"items.json\",\"layout\":{\"rows\":2,\"columns\":2,"
                + "\"cell\":\"page-tickerimage\"}," + TITLE_BINDING + "}]," + DETAIL + "}", items());
        AppRun.waitForTexts(main, "Alpha", "Beta");

        assertOpensText(tap(main, "Beta"), "hours.txt");
    }

    @Test
    public void tickerShowsItemsAndATapOpensTheDetail() throws Exception {
        DynappActivity main = open("view-ticker", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"page-tickerimage\"},"
                + TITLE_BINDING + "}]," + DETAIL + "}", items());
        AppRun.waitForTexts(main, "Alpha");

        assertOpensText(tap(main, "Alpha"), "about.txt");
    }

    @Test
    public void tickerOnEmptyContentStaysOpenWithoutCells() throws Exception {
        DynappActivity main = open("view-ticker", "{\"content\":\"items.json\",\"layout\":{\"cell\":\"page-tickerimage\"},"
                + TITLE_BINDING + "}]}", "{\"items\":[]}");
        // The empty ticker still shows the screen title "Screen".
        AppRun.waitForTexts(main, "Screen");

        ViewGroup ticker = (ViewGroup) main.findViewById(AppResources.IdRes.tickerContainer);
        assertEquals(0, ticker.getChildCount());
    }

    @Test
    public void slideshowShowsItemsInCellsInTurnAndATapRunsTheItemAction() throws Exception {
        // A period of 1 makes the switch to the next item come soon enough for the wait below.
        DynappActivity main = open("view-slideshow", "{\"content\":\"items.json\",\"period\":1,\"layout\":{\"cell\":\"page-tickerimage\"},"
                + TAPPABLE_TITLE + "}", items());
        AppRun.waitForTexts(main, "Alpha");

        assertOpensText(tap(main, "Alpha"), "about.txt");
        // After the period the next item's cell goes into the switcher. (Robolectric's
        // ViewAnimator shadow keeps its own shown index, so which child shows is not checked.)
        final View switcher = main.findViewById(AppResources.IdRes.imageSwitcher);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return holdsText(switcher, "Beta");
            }
        });
    }

    /**
     * Searches the view and its descendants depth-first; contentEquals compares the characters, so
     * styled text also matches.
     */
    private static boolean holdsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The instanceof check sits in the loop condition, so views that are not groups skip the
        // loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holdsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
