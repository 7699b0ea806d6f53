package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    static final File SCREENSHOT = new File("target/screenshots/first-screen.png");

    private static final String[] SAMPLE_PLACES = {"Lighthouse", "Harbour museum", "Old town"};

    @Test
    public void startShowsTheSampleRootScreen() throws Exception {
        DynappActivity main = startFromLauncher();

        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.master_container);
        assertTrue("root screen: " + screen, screen instanceof MainTabsFragment);
        List<String> texts = waitForTexts(main, SAMPLE_PLACES);

        System.out.println("Texts on screen:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        saveScreenshot(main, SCREENSHOT);
        System.out.println("Screenshot: " + SCREENSHOT.getAbsolutePath());
    }

    @Test
    public void tappingAnItemOpensItsDetail() throws Exception {
        DynappActivity main = startFromLauncher();
        waitForTexts(main, SAMPLE_PLACES);

        View row = findShownText(main.getWindow().getDecorView(), "Lighthouse");
        AbsListView list = findParentList(row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));

        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        Action detail = detailIntent.getParcelableExtra("fullAction");
        assertEquals("view-text", detail.getActionName());
        assertEquals("lighthouse.txt", detail.getParameter());

        DynappActivity detailActivity = Robolectric.buildActivity(DynappActivity.class, detailIntent).setup().get();
        for (String text : waitForTexts(detailActivity, "Climb the 112 steps")) {
            if (text.contains("Climb")) {
                // Drawn in the theme's text colour, not a transparent one.
                TextView shown = (TextView) findShownText(detailActivity.getWindow().getDecorView(), text);
                assertEquals(0xFF, Color.alpha(shown.getCurrentTextColor()));
            }
        }
    }

    @Test
    public void rootJsonFailingVerificationOpensForceSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppBootstrap.bootstrap(app);
        File root = new File(AppBootstrap.getDataDir(app), "root.json");
        byte[] bytes = Files.readAllBytes(root.toPath());
        bytes[bytes.length / 2] ^= 0x20;
        Files.write(root.toPath(), bytes);

        Intent next = shadowOf(launch()).getNextStartedActivity();

        assertEquals(ForceSyncActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Starts LauncherActivity as a tap on the launcher icon does and waits until it has handed the
     * root action on and finished.
     */
    private static LauncherActivity launch() throws Exception {
        Intent tap = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        return launcher;
    }

    private static DynappActivity startFromLauncher() throws Exception {
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(DynappActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DynappActivity.class, next).setup().get();
    }

    /**
     * Runs the main looper until each given text is part of a text on screen, and returns the
     * texts shown.
     */
    private static List<String> waitForTexts(final DynappActivity activity, final String... expected) throws Exception {
        final List<String> texts = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                texts.clear();
                collectShownTexts(activity.getWindow().getDecorView(), texts);
                for (String text : expected) {
                    if (!String.valueOf(texts).contains(text)) {
                        return false;
                    }
                }
                return true;
            }
        });
        return texts;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for the app");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean isOnScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collectShownTexts(View view, List<String> texts) {
        if (view instanceof TextView && isOnScreen(view)) {
            String text = ((TextView) view).getText().toString();
            if (text.length() > 0) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectShownTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static View findShownText(View view, String text) {
        if (view instanceof TextView && isOnScreen(view) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShownText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the list whose row holds the given view.
     */
    private static AbsListView findParentList(View view) {
        View row = view;
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        return (AbsListView) row.getParent();
    }

    private static void saveScreenshot(DynappActivity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
