/*
 * Starts the app through AppRun on the sample content, mostly after putting data items of its own,
 * and checks the services around screens. These cover theme colours and font, a set-language
 * switch, environment values in item bindings, and a deep link routed through URLSchemeActivity to
 * a scheme action. They also cover a splash followed by a notice that shows on one start only, an
 * accelerometer shake that starts the shake action, and a tooltip on a list screen. Tests that add
 * items bootstrap first so the stores exist, put the items, then start the app. Native graphics at
 * a fixed 360x640 dp xhdpi size give layouts and the screenshot real pixels and set dimensions.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.statistics.StatisticsTracker;

/**
 * The services around every screen, from the app's start: the theme, the language, the
 * environment in bindings, deep links, the splash and the notice, the shake action and tooltips.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppServicesTest {

    /**
     * The root action is left without its closing brace so a test can append further keys and
     * close it, as the shake test does.
     */
    private static final String TEXT_ROOT = "{\"action\":\"view-text\",\"parameter\":\"about.txt\",\"title\":\"About\"";

    @Test
    public void themeColoursAndFontShowOnTheFirstScreen() throws Exception {
        // A null root keeps the sample's own root.json.
        DynappActivity main = AppRun.start(null);
        AppRun.waitForTexts(main, "Lighthouse");

        TextView title = (TextView) AppRun.findShownText(main.getWindow().getDecorView(), "Lighthouse");
        // Colours are compared as ARGB ints, so the expected values carry alpha 0xFF.
        assertEquals(0xFF202020, title.getCurrentTextColor());
        // The title's typeface must be the very Typeface the theme holds under "tableText".
        assertEquals(ThemeManager.getTheme(main).getFonts().get("tableText").getTypeface(), title.getTypeface());
        View appBar = main.findViewById(R.id.app_bar);
        assertEquals(0xFF1E5AA8, ((ColorDrawable) appBar.getBackground()).getColor());
        // The saved PNG holds real pixels only because the class runs with native graphics.
        AppRun.saveScreenshot(main, new File("target/screenshots/theme.png"));
    }

    @Test
    public void setLanguageShowsTheSwedishTexts() throws Exception {
        Application app = AppRun.bootstrap();
        // The Swedish messages item overrides only sample_title; until set-language runs, the
        // English "Dynapp sample" is what shows.
        AppRun.putItem(app, "messages_sv.properties", "sample_title=Dynapp-exempel\n");
        DynappActivity main = AppRun.start(null);
        AppRun.waitForTexts(main, "Dynapp sample");

        // The action runs from the application context, yet the already open main activity must
        // change its text without being restarted.
        AppRun.perform("{\"action\":\"set-language\",\"parameter\":\"sv\"}");

        AppRun.waitForTexts(main, "Dynapp-exempel");
        assertEquals("sv", LocalizationManager.getInstance().getLocale().getLanguage());
    }

    @Test
    public void environmentValuesResolveInBindings() throws Exception {
        Application app = AppRun.bootstrap();
        // The title binding formats "#{env_app_version}" into a string and the subtitle reads
        // "$env_usr_team" directly; a variable set with key "team" is expected under env_usr_team.
        AppRun.putItem(app, "config-env.json", "{\"content\":\"places.json\",\"layout\":{\"cell\":\"cell-default\"},\"itembindings\":["
                + "{\"view\":\"title\",\"source\":{\"type\":\"format\",\"value\":\"v#{env_app_version}\"}},"
                + "{\"view\":\"subtitle\",\"source\":\"$env_usr_team\"}]}");
        AppRun.start(null);
        AppRun.perform("{\"action\":\"set-environment-variable\",\"parameter\":{\"type\":\"literal\",\"value\":{\"key\":\"team\",\"value\":\"Harbour crew\"}}}");

        DynappActivity list = AppRun.perform("{\"action\":\"view-list\",\"config\":\"config-env.json\"}");

        // The expected version comes from the package info, the same value the env_app_version
        // binding must show.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        AppRun.waitForTexts(list, "v" + version, "Harbour crew");
    }

    @Test
    public void schemeLinkOpensItsSchemeAction() throws Exception {
        Application app = AppRun.bootstrap();
        // The schemeactions map sends host "place" to view-text, with "$file" filled from the
        // link's query, here "museum.txt".
        AppRun.putItem(app, "root.json", "{\"action\":\"view-tabs\",\"config\":\"config-tabs.json\","
                + "\"schemeactions\":{\"place\":{\"action\":\"view-text\",\"parameter\":\"$file\"}}}");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dynapp://place?file=museum.txt"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // URLSchemeActivity shows nothing itself; it starts GMSLauncherActivity, and the link's
        // action is started only once the app runs.
        URLSchemeActivity scheme = Robolectric.buildActivity(URLSchemeActivity.class, link).setup().get();
        Intent launch = shadowOf(scheme).getNextStartedActivity();
        assertEquals(GMSLauncherActivity.class.getName(), launch.getComponent().getClassName());

        DynappActivity main = AppRun.start(null);

        // After start, the next started activity carries the scheme action as its "fullAction"
        // extra, with "$file" already replaced.
        Intent opened = shadowOf(app).getNextStartedActivity();
        Action action = opened.getParcelableExtra("fullAction");
        assertEquals("view-text", action.getActionName());
        assertEquals("museum.txt", action.getParameter());
        AppRun.waitForTexts(AppRun.show(opened), "The harbour museum tells");
        assertNotNull(main);
    }

    @Test
    public void splashThenTheNoticeShowOnce() throws Exception {
        Application app = AppRun.bootstrap();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap is compressed to PNG bytes so the splash has a real image item to load.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AppRun.putItem(app, "splash.png", png.toByteArray());
        AppRun.putItem(app, "splash.json", "{\"content\":[\"splash.png\"],\"delay\":0.5}");
        AppRun.putItem(app, "dynapp-notification.json", "{\"message\":\"New opening hours this summer\"}");
        // The data directory's .manifest.json is read, given an etag entry for the notice item,
        // and saved back through the local cache without a signature.
        File manifest = new File(AppBootstrap.getDataDir(app), ".manifest.json");
        JSONObject entries = new JSONObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        entries.put("dynapp-notification.json", new JSONObject().put("etag", "n1"));
        LocalCacheFactory.getInstance(app).save(app, ".manifest.json", new ByteArrayInputStream(entries.toString().getBytes(StandardCharsets.UTF_8)));
        AppRun.putItem(app, "root.json", "{\"action\":\"view-tabs\",\"config\":\"config-tabs.json\",\"splash\":\"splash.json\"}");

        DynappActivity main = AppRun.start(null);

        // The notice shows once the splash has slid out.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the main looper by 100 ms, so the splash delay and its
                // slide-out elapse while waiting for the dialog.
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // Statistics are flushed before export so that the recorded show-splash event, naming
        // splash.png, is in the payload.
        StatisticsTracker.getInstance(app).flush();
        String statistics = StatisticsTracker.getInstance(app).exportActions().buildPayload(app).toString();
        assertTrue(statistics, statistics.contains("show-splash") && statistics.contains("splash.png"));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // A single child left in the decor view shows the splash overlay has been taken off.
        assertEquals(1, decor.getChildCount());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New opening hours this summer", shadowOf(notice).getMessage().toString());

        // Resetting the shadow means the next check sees only dialogs from the second start.
        ShadowAlertDialog.reset();
        AppRun.start(null);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // No dialog after two seconds of looper time means the notice is not shown again on a
        // later start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shakeRunsTheShakeAction() throws Exception {
        Application app = AppRun.bootstrap();
        AppRun.putItem(app, "root.json", TEXT_ROOT + ",\"shakeaction\":\"view-text\",\"shakeparameter\":\"hours.txt\"}");
        // Robolectric's sensor manager has no accelerometer until one is added, so without it the
        // app could register no shake listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);

        AppRun.start(null);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The shake listener is registered some time after start, so events sent before
                // this would reach nobody.
                return !shadowOf(sensors).getListeners().isEmpty();
            }
        });
        // First reading at rest; the second, about 200 ms later, jumps x and y from 0 to 60.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        // A shake is a large change over more than 100 ms.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Both the looper clock and real time move on, so the gap exceeds 100 ms whichever clock
        // the shake detection reads.
        Thread.sleep(200);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {60, 60, 9.8f}).build());

        Intent shaken = shadowOf(app).getNextStartedActivity();
        Action action = shaken.getParcelableExtra("fullAction");
        // The started activity's action carries the shakeparameter, not the root's about.txt.
        assertEquals("hours.txt", action.getParameter());
    }

    @Test
    public void tooltipOfTheScreenShows() throws Exception {
        Application app = AppRun.bootstrap();
        // On a list screen, whose layout holds the tooltip's container in a frame as the text screen's does.
        AppRun.putItem(app, "config-tip.json", "{\"content\":\"places.json\",\"layout\":{\"cell\":\"cell-default\"},"
                + "\"tooltip\":{\"message\":\"Tap a place to read more\",\"position\":\"bottom\"}}");
        // The root is a list screen carrying the tooltip config, so the tooltip shows on the first
        // screen.
        AppRun.putItem(app, "root.json", "{\"action\":\"view-list\",\"config\":\"config-tip.json\"}");

        DynappActivity main = AppRun.start(null);

        AppRun.waitForTexts(main, "Tap a place to read more");
        TextView tip = (TextView) AppRun.findShownText(main.getWindow().getDecorView(), "Tap a place to read more");
        // Full alpha shows the tooltip is drawn opaque once it is on screen.
        assertEquals(0xFF, Color.alpha(tip.getCurrentTextColor()));
    }
}
