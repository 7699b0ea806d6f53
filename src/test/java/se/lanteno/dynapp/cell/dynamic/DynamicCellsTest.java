/*
 * Exercises cells built from JSON layout data items, opened through a view-cell-wrapper screen or
 * directly through the CellHost from DynamicCells. The @Before step bootstraps an app and stores a
 * form layout, an item layout and two configs; each test adds items of its own, opens a screen
 * with openCellWrapper, and waits for texts or polls, since content arrives after the screen
 * opens. A layout entry's name becomes its view's tag, and an input posts its value on the
 * screen's bus under a topic built from its name, or from its group for radio buttons, where
 * bindings read it.
 */
package se.lanteno.dynapp.cell.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.cell.dynamic.carousel.CarouselView;
import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

/**
 * Cells built from signed JSON layout data items: a "view-cell-wrapper" screen shows its layout,
 * its text input posts what is typed, imports and class templates apply, and a layout changed by a
 * sync rebuilds the cell.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicCellsTest {

    /**
     * A vertical linear root with a text, an image, a text input, an echo text bound to what is
     * typed, and a one-column collection fed by config-items.json.
     */
    private static final String FORM = "{\"type\":\"linear\",\"name\":\"root\",\"orientation\":\"vertical\",\"width\":\"fill\",\"height\":\"wrap\",\"subviews\":["
            + "{\"type\":\"text\",\"name\":\"title\",\"text\":\"Hello\",\"width\":\"fill\",\"height\":40},"
            + "{\"type\":\"image\",\"name\":\"photo\",\"width\":\"fill\",\"height\":80},"
            + "{\"type\":\"textinput\",\"name\":\"name\",\"width\":\"fill\",\"height\":48},"
            + "{\"type\":\"text\",\"name\":\"echo\",\"width\":\"fill\",\"height\":40},"
            + "{\"type\":\"collection\",\"name\":\"items\",\"width\":\"fill\",\"height\":300,\"layout\":{\"columns\":1}}]}";

    private Application app;

    @Before
    public void putLayouts() throws Exception {
        // Runs before every test, so each test starts from a newly bootstrapped app with these
        // four items.
        app = AppRun.bootstrap();
        AppRun.putItem(app, "cell-form.json", FORM);
        AppRun.putItem(app, "cell-item.json", "{\"type\":\"text\",\"name\":\"title\",\"width\":\"fill\",\"height\":40}");
        // Rows come from places.json, which the tests below read as three places; a tapped row
        // opens a text screen whose parameter is that row's text field.
        AppRun.putItem(app, "config-items.json", "{\"content\":\"places.json\",\"layout\":{\"cell\":\"cell-item.json\"},"
                + "\"detailaction\":\"view-text\",\"detailparameter\":\"$text\",\"detailtitle\":\"$title\","
                + "\"itembindings\":[{\"view\":\"title\",\"source\":\"$title\"}]}");
        // The echo binding reads the topic the input named name posts to, and the items binding
        // hands the collection a whole config instead of a value.
        AppRun.putItem(app, "config-form.json", "{\"layout\":{\"cell\":\"cell-form.json\"},\"bindings\":["
                + "{\"view\":\"echo\",\"source\":\"$event:view/name/value\"},"
                + "{\"view\":\"items\",\"source\":{\"config\":\"config-items.json\"}}]}");
    }

    // Job: a screen shows a cell built from a signed JSON layout data item.

    @Test
    public void cellWrapperShowsTheSignedLayout() throws Exception {
        DynappActivity screen = openCellWrapper("config-form.json");
        View root = screen.getWindow().getDecorView();

        // Each layout entry's name is its view's tag, so views are found by name.
        final LinearLayout linear = (LinearLayout) root.findViewWithTag("root");
        assertEquals(LinearLayout.VERTICAL, linear.getOrientation());
        assertEquals("Hello", ((TextView) linear.findViewWithTag("title")).getText().toString());
        assertTrue(linear.findViewWithTag("photo") instanceof ImageView);
        assertTrue(linear.findViewWithTag("name") instanceof EditText);
        final RecyclerView items = (RecyclerView) linear.findViewWithTag("items");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The collection fills after the screen opens, so its adapter is polled until it
                // holds the three places.
                return items.getAdapter() != null && items.getAdapter().getItemCount() == 3;
            }
        });
    }

    // Job: a horizontal parallax layout shows its subview.

    @Test
    public void horizontalParallaxShowsItsSubview() throws Exception {
        // A horizontal parallax with one 200-wide text; the test only waits for that text to be
        // shown.
        AppRun.putItem(app, "cell-strip.json", "{\"type\":\"parallax\",\"name\":\"strip\",\"orientation\":\"horizontal\",\"width\":\"fill\",\"height\":100,"
                + "\"subviews\":[{\"type\":\"text\",\"name\":\"label\",\"text\":\"Sideways\",\"width\":200,\"height\":40}]}");
        AppRun.putItem(app, "config-strip.json", "{\"layout\":{\"cell\":\"cell-strip.json\"}}");

        DynappActivity screen = openCellWrapper("config-strip.json");

        AppRun.waitForTexts(screen, "Sideways");
    }

    // Job: a collection shows the items of its content and a tap on one runs its item action.

    @Test
    public void collectionItemTapRunsItsAction() throws Exception {
        DynappActivity screen = openCellWrapper("config-form.json");
        AppRun.waitForTexts(screen, "Lighthouse", "Harbour museum", "Old town");
        View item = AppRun.findShownText(screen.getWindow().getDecorView(), "Harbour museum");
        // The tap is made on the row itself, the RecyclerView's direct child, reached by climbing
        // from the text.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }

        item.performClick();

        DynappActivity text = AppRun.show(shadowOf(app).getNextStartedActivity());
        AppRun.waitForTexts(text, "The harbour museum tells the story");
    }

    // Job: a grid in a collection item, whose inline config fetches its content, shows its items in a row or in a column.

    @Test
    public void gridsInACollectionItemShowTheirFetchedItems() throws Exception {
        // Shared head of two inline grid configs; each is completed with a different content item
        // name and the closing brace.
        String grid = "{\"layout\":{\"cell\":\"cell-item.json\"},\"itembindings\":[{\"view\":\"title\",\"source\":\"$title\"}],\"content\":";
        AppRun.putItem(app, "stops.json", "{\"items\":[{\"title\":\"Pier\"},{\"title\":\"Quay\"}]}");
        AppRun.putItem(app, "cell-grids.json", "{\"type\":\"linear\",\"name\":\"grids\",\"orientation\":\"vertical\",\"width\":\"fill\",\"height\":\"wrap\",\"subviews\":["
                + "{\"type\":\"grid\",\"name\":\"across\",\"width\":\"fill\",\"height\":50},"
                + "{\"type\":\"grid\",\"name\":\"down\",\"orientation\":\"vertical\",\"width\":\"fill\",\"height\":150}]}");
        AppRun.putItem(app, "cell-list.json", "{\"type\":\"collection\",\"name\":\"list\",\"width\":\"fill\",\"height\":300,\"layout\":{\"columns\":1}}");
        // The content [{}] gives the list a single empty item, so one row of cell-grids.json holds
        // both grids. JSONObject.quote turns each grid config into a JSON string, which is how the
        // inline config is passed here.
        AppRun.putItem(app, "config-list.json", "{\"content\":\"[{}]\",\"layout\":{\"cell\":\"cell-grids.json\"},\"itembindings\":["
                + "{\"view\":\"across\",\"source\":{\"config\":" + JSONObject.quote(grid + "\"stops.json\"}") + "}},"
                + "{\"view\":\"down\",\"source\":{\"config\":" + JSONObject.quote(grid + "\"places.json\"}") + "}}]}");
        AppRun.putItem(app, "config-grids.json", "{\"layout\":{\"cell\":\"cell-list.json\"},\"bindings\":[{\"view\":\"list\",\"source\":{\"config\":\"config-list.json\"}}]}");

        // Pier and Quay come from the across grid, the three places from the vertical down grid.
        AppRun.waitForTexts(openCellWrapper("config-grids.json"), "Pier", "Quay", "Lighthouse", "Harbour museum", "Old town");
    }

    // Job: a carousel pages through its items, advances by itself, and a tap on a page runs its item's action.

    @Test
    public void carouselAdvancesAndRunsThePageAction() throws Exception {
        AppRun.putItem(app, "cell-slides.json", "{\"type\":\"carousel\",\"name\":\"slides\",\"width\":\"fill\",\"height\":200}");
        AppRun.putItem(app, "config-slides.json", "{\"layout\":{\"cell\":\"cell-slides.json\"},"
                + "\"bindings\":[{\"view\":\"slides\",\"source\":{\"config\":\"config-pages.json\"}}]}");
        // A period of 1 makes the carousel advance on its own; the detail action opens a text
        // screen with the page item's text.
        AppRun.putItem(app, "config-pages.json", "{\"period\":1,\"content\":\"places.json\",\"layout\":{\"cell\":\"cell-item.json\"},"
                + "\"detailaction\":\"view-text\",\"detailparameter\":\"$text\",\"itembindings\":[{\"view\":\"title\",\"source\":\"$title\"}]}");
        final DynappActivity screen = openCellWrapper("config-slides.json");
        final CarouselView carousel = (CarouselView) screen.getWindow().getDecorView().findViewWithTag("slides");
        AppRun.waitForTexts(screen, "Lighthouse");
        // Once the first place is shown the current item is index 1; the wait below needs it to
        // move to 2 with no touch.
        assertEquals(1, carousel.getCurrentItem());

        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return carousel.getCurrentItem() == 2;
            }
        });
        // The current page is the pager's child at its offset (Robolectric draws no scroll animation).
        ViewGroup pager = (ViewGroup) carousel.getChildAt(0);
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages sit side by side one pager width apart, so the page at index 2 starts at twice
            // the width.
            if (pager.getChildAt(i).getLeft() == 2 * pager.getWidth()) {
                page = pager.getChildAt(i);
            }
        }
        // Index 2 holds Harbour museum, the second of the three places.
        assertEquals("Harbour museum", ((TextView) page).getText().toString());
        page.performClick();

        DynappActivity text = AppRun.show(shadowOf(app).getNextStartedActivity());
        AppRun.waitForTexts(text, "The harbour museum tells the story");
    }

    // Job: a Lottie cell loads its animation data item and plays on a command event.

    @Test
    public void lottieCellPlaysOnItsCommand() throws Exception {
        // A bare animation: frames 0 to 60 at 30 per second and no layers, so once loaded its
        // duration is two seconds, above zero.
        AppRun.putItem(app, "wave.json", "{\"v\":\"5.1.1\",\"fr\":30,\"ip\":0,\"op\":60,\"w\":100,\"h\":100,\"layers\":[]}");
        // A post on event:view/start/click is turned into the play command for the animation.
        AppRun.putItem(app, "config-wave.json", "{\"commands\":[{\"topic\":\"event:view/start/click\",\"source\":\"dynapp://animation/cmd/play\"}]}");
        AppRun.putItem(app, "cell-wave.json", "{\"type\":\"lottie\",\"name\":\"wave\",\"width\":100,\"height\":100}");
        // The literal names the animation item, and the binding's own config attaches the
        // commands.
        AppRun.putItem(app, "config-lottie.json", "{\"layout\":{\"cell\":\"cell-wave.json\"},"
                + "\"bindings\":[{\"view\":\"wave\",\"source\":{\"type\":\"literal\",\"value\":\"wave.json\",\"config\":\"config-wave.json\"}}]}");
        DynappActivity screen = openCellWrapper("config-lottie.json");
        final LottieAnimationView wave = (LottieAnimationView) screen.getWindow().getDecorView().findViewWithTag("wave");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wave.getDuration() > 0;
            }
        });
        // Loading alone does not start playback; only the command does.
        assertFalse(wave.isAnimating());

        screen.getEventBus().post(new Event(EventScope.SCENE, "event:view/start/click", "true", false, 0));

        // Asserted with no looper step in between, so the command acts within the post itself.
        assertTrue(wave.isAnimating());
    }

    // Job: typing in a text input posts its value, and a bound text shows it.

    @Test
    public void typedTextIsPostedAndShownByTheBoundText() throws Exception {
        final DynappActivity screen = openCellWrapper("config-form.json");
        EditText input = (EditText) screen.getWindow().getDecorView().findViewWithTag("name");

        input.setText("Ada");
        // Running the main looper's queued work lets the typed value be posted before the bus is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // getSticky returns the last value kept for the topic, which is what was typed.
        Event posted = screen.getEventBus().getSticky("event:view/name/value");
        assertEquals("Ada", posted.getValue());
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView echo = (TextView) screen.getWindow().getDecorView().findViewWithTag("echo");
                return "Ada".equals(echo.getText().toString());
            }
        });
    }

    // Job: "type":"import" and "class" templates (with a spacing constant) apply.

    @Test
    public void importAndClassTemplateApply() throws Exception {
        // The row class sets a horizontal orientation and a padding named small; small is a
        // constant with the value 8 in layout-constants.json.
        AppRun.putItem(app, "layout-classes.json", "{\"row\":{\"orientation\":\"horizontal\",\"padding\":\"small\"}}");
        AppRun.putItem(app, "layout-constants.json", "{\"small\":8}");
        AppRun.putItem(app, "cell-footer.json", "{\"type\":\"text\",\"name\":\"footer\",\"text\":\"Imported\",\"width\":\"fill\",\"height\":40}");
        // card sets no orientation itself, so a horizontal result can only come from its class;
        // its one subview is replaced by the footer layout.
        AppRun.putItem(app, "cell-card.json", "{\"type\":\"linear\",\"name\":\"card\",\"class\":\"row\",\"width\":\"fill\",\"height\":\"wrap\","
                + "\"subviews\":[{\"type\":\"import\",\"layout\":\"cell-footer.json\"}]}");
        AppRun.putItem(app, "config-card.json", "{\"layout\":{\"cell\":\"cell-card.json\"}}");

        View root = openCellWrapper("config-card.json").getWindow().getDecorView();

        LinearLayout card = (LinearLayout) root.findViewWithTag("card");
        assertEquals(LinearLayout.HORIZONTAL, card.getOrientation());
        // Only checked to be above zero, which shows the constant reached the padding.
        assertTrue(card.getPaddingLeft() > 0);
        assertEquals("Imported", ((TextView) card.findViewWithTag("footer")).getText().toString());
    }

    // Job: a layout changed by a sync rebuilds the cell on the screen that uses it.

    @Test
    public void syncedLayoutChangeRebuildsTheCell() throws Exception {
        final DynappActivity screen = openCellWrapper("config-form.json");
        // The layout item is overwritten with a changed title text; the screen picks this up only
        // after it hears the change.
        AppRun.putItem(app, "cell-form.json", FORM.replace("Hello", "Changed"));

        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen's watch list is written on a background thread, so the sync's
                // broadcast is repeated until the screen has heard it.
                GroupChangeRegistry.broadcastChanges(app, new String[] {"cell-form.json"}, new String[0]);
                // Lets work the broadcast posted to the main thread run before the title is read.
                shadowOf(Looper.getMainLooper()).idle();
                TextView title = (TextView) screen.getWindow().getDecorView().findViewWithTag("title");
                // The title view is looked up afresh each time, since a rebuilt cell replaces it,
                // and it may be missing while the rebuild runs.
                return title != null && "Changed".equals(title.getText().toString());
            }
        });
    }

    // Job: the checkbox, switch, radio buttons and slider post their values, and a bound text shows them.

    @Test
    public void inputWidgetsPostTheirValues() throws Exception {
        // The two radio buttons share the group size, and small starts checked by default.
        AppRun.putItem(app, "cell-inputs.json", "{\"type\":\"linear\",\"orientation\":\"vertical\",\"width\":\"fill\",\"height\":\"wrap\",\"subviews\":["
                + "{\"type\":\"checkbox\",\"name\":\"agree\",\"width\":\"fill\",\"height\":40},"
                + "{\"type\":\"switch\",\"name\":\"notify\",\"width\":\"fill\",\"height\":40},"
                + "{\"type\":\"radiobutton\",\"name\":\"small\",\"group\":\"size\",\"default\":true,\"width\":\"fill\",\"height\":40},"
                + "{\"type\":\"radiobutton\",\"name\":\"large\",\"group\":\"size\",\"width\":\"fill\",\"height\":40},"
                + "{\"type\":\"slider\",\"name\":\"volume\",\"width\":\"fill\",\"height\":40},"
                + "{\"type\":\"text\",\"name\":\"echo\",\"width\":\"fill\",\"height\":40}]}");
        // Radio buttons post under their group, size, not their own names; the other inputs post
        // under their names.
        AppRun.putItem(app, "config-inputs.json", "{\"layout\":{\"cell\":\"cell-inputs.json\"},\"bindings\":[{\"view\":\"echo\",\"source\":"
                + "{\"type\":\"format\",\"value\":\"#{event:view/agree/value} #{event:view/notify/value} #{event:view/size/value} #{event:view/volume/value}\"}}]}");
        DynappActivity screen = openCellWrapper("config-inputs.json");
        View root = screen.getWindow().getDecorView();

        ((CompoundButton) root.findViewWithTag("agree")).setChecked(true);
        ((CompoundButton) root.findViewWithTag("notify")).setChecked(true);
        CompoundButton small = (CompoundButton) root.findViewWithTag("small");
        assertTrue(small.isChecked());
        ((CompoundButton) root.findViewWithTag("large")).setChecked(true);
        ((SeekBar) ((ViewGroup) root.findViewWithTag("volume")).getChildAt(0)).setProgress(5);

        // Checkbox and switch post true, the group posts large, the name of its checked button,
        // and the slider posts its progress, 5.
        AppRun.waitForTexts(screen, "true true large 5");
        // Checking large unchecks small, as buttons of one group do.
        assertFalse(small.isChecked());
    }

    // Rules the jobs rest on.

    @Test
    public void unknownTypeIsRefusedAndMissingLayoutIsNoCell() throws Exception {
        // The host is used directly here, with no screen.
        CellHost host = DynamicCells.getCellHost(app);
        FrameLayout parent = new FrameLayout(app);
        try {
            // A spec whose type no builder knows throws CellException at creation.
            host.createView(app, new JSONObject("{\"type\":\"nosuchtype\"}"), parent, new FrameLayout.LayoutParams(1, 1), 0);
            fail("an unknown type must not build");
        } catch (CellException expected) {
        }
        // A layout item that was never stored is not a cell, and asking to create it throws
        // DynamicException.
        assertFalse(host.hasCell("cell-missing.json"));
        try {
            host.createCell(app, "cell-missing.json", parent);
            fail("a missing layout is no cell");
        } catch (DynamicException expected) {
        }
    }

    @Test
    public void layoutFailingVerificationIsNoCell() throws Exception {
        CellHost host = DynamicCells.getCellHost(app);
        // The stored layout and the signed bytes differ, so the signature check must fail and the
        // layout must not be built.
        LocalCacheFactory.getInstance(app).save(app, "cell-tampered.json",
                new ByteArrayInputStream("{\"type\":\"text\"}".getBytes(StandardCharsets.UTF_8)));
        // The signature is stored as Base64 text without line breaks, under the same item name as
        // the layout.
        SignatureStore.getInstance(app).storeSignature("cell-tampered.json",
                Base64.encodeToString(AppRun.sign("{\"type\":\"image\"}".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        try {
            host.createCell(app, "cell-tampered.json", new FrameLayout(app));
            fail("a layout with a wrong signature must not build");
        } catch (DynamicException expected) {
        }
    }

    /**
     * Starts the app and opens a "view-cell-wrapper" screen with the given config data item, the
     * way an action from JSON config does.
     */
    private DynappActivity openCellWrapper(String config) throws Exception {
        // The app is started with a null root item; only the screen opened by the performed action
        // is returned.
        AppRun.start(null);
        return AppRun.perform("{\"action\":\"view-cell-wrapper\",\"config\":\"" + config + "\"}");
    }
}
