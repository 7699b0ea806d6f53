/*
 * Runs the app from launch with native graphics at a fixed phone screen size, so that layout and
 * screenshots are repeatable. One test checks that the root screen is a MainTabsFragment listing
 * the sample places. Another taps the Lighthouse row, checks the detail action passed to the next
 * DynappActivity, and checks that its text colour is opaque. The last test corrupts root.json in
 * the data directory and expects ForceSyncActivity to start instead.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.lanteno.dynapp.view.tab.MainTabsFragment;

/**
 * The start: a tap on the launcher icon bootstraps the shipped sample content and opens the
 * verified root action's screen in DynappActivity. startShowsTheSampleRootScreen is also the
 * README's start command: it prints the texts on screen and saves a screenshot to SCREENSHOT.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherActivityTest {

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    static final File SCREENSHOT = new File("target/screenshots/first-screen.png");

    /**
     * Texts from the shipped sample content; the tests wait until all of them are shown.
     */
    private static final String[] SAMPLE_PLACES = {"Lighthouse", "Harbour museum", "Old town"};

    @Test
    public void startShowsTheSampleRootScreen() throws Exception {
        DynappActivity main = AppRun.start(null);

        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.master_container);
        assertTrue("root screen: " + screen, screen instanceof MainTabsFragment);
        // Waits until every sample place is on screen; the returned texts are printed below.
        List<String> texts = AppRun.waitForTexts(main, SAMPLE_PLACES);

        System.out.println("Texts on screen:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        AppRun.saveScreenshot(main, SCREENSHOT);
        System.out.println("Screenshot: " + SCREENSHOT.getAbsolutePath());
    }

    @Test
    public void tappingAnItemOpensItsDetail() throws Exception {
        DynappActivity main = AppRun.start(null);
        AppRun.waitForTexts(main, SAMPLE_PLACES);

        View row = AppRun.findShownText(main.getWindow().getDecorView(), "Lighthouse");
        AbsListView list = findParentList(row);
        // The click is given the row's adapter position and item id, as a real tap would pass them
        // to the item listener.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));

        // The detail opens as a new activity whose intent carries the whole Action under
        // fullAction. Robolectric only records the start, so the test launches that activity
        // itself from the recorded intent.
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        Action detail = detailIntent.getParcelableExtra("fullAction");
        assertEquals("view-text", detail.getActionName());
        assertEquals("lighthouse.txt", detail.getParameter());

        DynappActivity detailActivity = Robolectric.buildActivity(DynappActivity.class, detailIntent).setup().get();
        for (String text : AppRun.waitForTexts(detailActivity, "Climb the 112 steps")) {
            if (text.contains("Climb")) {
                // Drawn in the theme's text colour, not a transparent one.
                TextView shown = (TextView) AppRun.findShownText(detailActivity.getWindow().getDecorView(), text);
                assertEquals(0xFF, Color.alpha(shown.getCurrentTextColor()));
            }
        }
    }

    @Test
    public void rootJsonFailingVerificationOpensForceSync() throws Exception {
        Application app = AppRun.bootstrap();
        File root = new File(AppBootstrap.getDataDir(app), "root.json");
        byte[] bytes = Files.readAllBytes(root.toPath());
        // XOR with 0x20 flips one bit of the middle byte, which keeps the file size but breaks
        // verification. For an 801-byte file, byte 400 is altered.
        bytes[bytes.length / 2] ^= 0x20;
        Files.write(root.toPath(), bytes);

        // Launching with the damaged root must start ForceSyncActivity rather than show content.
        Intent next = shadowOf(AppRun.launch()).getNextStartedActivity();

        assertEquals(ForceSyncActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Returns the list whose row holds the given view.
     */
    private static AbsListView findParentList(View view) {
        // Precondition: the view lies inside an AbsListView. The loop climbs parents until the
        // next one up is that list.
        View row = view;
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        return (AbsListView) row.getParent();
    }
}
