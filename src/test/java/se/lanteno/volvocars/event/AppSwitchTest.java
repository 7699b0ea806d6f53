/*
 * Sets up one install that holds several apps: setUp copies the bundled app data into the server's
 * content, adds a second app under apps/second/data, starts the server and points AppConfig at it
 * through an event-switch URI. The tests list the apps through the app store, switch to the second
 * app and back while checking stashes and config, and remove another app's stash. perform runs an
 * action after draining earlier started activities and services; restarted and runSync then play
 * the parts of the launcher and the sync service so the restart and sync happen inside the test.
 */
package se.lanteno.volvocars.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppBootstrap;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.GMSLauncherActivity;
import se.lanteno.dynapp.LauncherActivity;
import se.lanteno.dynapp.dialog.ProgressDialogFragment;
import se.lanteno.dynapp.server.ContentServer;
import se.lanteno.dynapp.sync.SyncService;

/**
 * One install holding several apps of a group: switch-app to a second app the server holds and
 * back, remove-app of another app's stash.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSwitchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ContentServer server;
    private FragmentActivity activity;
    /**
     * Set only by tests that start the main activity; tearDown cleans it up only when set.
     */
    private DynappActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File content = folder.newFolder("content");
        File data = new File(content, "data");
        data.mkdirs();
        // Copies the top-level entries of the bundled data directory into the server's data
        // folder.
        for (File item : new File("src/main/assets/dynapp/data").listFiles()) {
            Files.copy(item.toPath(), new File(data, item.getName()).toPath());
        }
        // The second app lives under apps/second/data, its root.json opening a text view of
        // second.txt.
        File second = new File(content, "apps/second/data");
        second.mkdirs();
        Files.write(new File(second, "root.json").toPath(),
                "{\"action\":\"view-text\",\"title\":\"Second app\",\"parameter\":\"second.txt\"}".getBytes("UTF-8"));
        Files.write(new File(second, "second.txt").toPath(), "The second app".getBytes("UTF-8"));
        server = new ContentServer(content, ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        // Port 0 picks a free port; the returned port goes into the hostname below.
        int port = server.start(0);

        AppRun.bootstrap();
        // The hostname query points the install at the local server.
        AppConfig.configureFromUri(app, "event-switch://?hostname=127.0.0.1:" + port);
        // A plain activity serves as context for actions that need no running app screen.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (main != null) {
            // The app list's screen stops listening to the app store as it goes.
            for (android.support.v4.app.Fragment screen : main.getSupportFragmentManager().getFragments()) {
                // Commits at once and does not fail if the activity's state is already saved.
                main.getSupportFragmentManager().beginTransaction().remove(screen).commitNowAllowingStateLoss();
            }
            main.finish();
        }
        server.stop();
    }

    @Test
    public void listsTheGroupsAppsThroughTheAppStore() throws Exception {
        AppStore.addApp(app, "sample");
        AppStore.addApp(app, "second");
        // Each cell's title is bound through a lookup of app_name.
        AppRun.putItem(app, "config-apps.json", "{\"content\":\"appstore://events\",\"layout\":{\"cell\":\"cell-default\"},"
                + "\"itembindings\":[{\"view\":\"title\",\"source\":{\"type\":\"lookup\",\"value\":\"app_name\"}}]}");
        main = AppRun.start("{\"action\":\"view-list\",\"title\":\"Apps\",\"config\":\"config-apps.json\"}");

        AppRun.waitForTexts(main, "sample", "second");
    }

    @Test
    public void switchAppRestartsIntoTheSecondAppAndSwitchingBackRestoresTheFirst() throws Exception {
        // Keeps root.json's bytes to compare with the stash and with the copy restored later.
        File dataDir = AppBootstrap.getDataDir(app);
        byte[] firstRoot = Files.readAllBytes(new File(dataDir, "root.json").toPath());
        // Uri.encode keeps the password's &, = and # characters from breaking the query; the test
        // later checks it survives the switch unchanged.
        AppConfig.configureFromUri(app, "event-switch://?password=" + Uri.encode("tide&wave=#1"));
        main = AppRun.start(null);
        AppRun.waitForTexts(main, "Lighthouse");

        perform(main, "switch-app", "second");
        main.getSupportFragmentManager().executePendingTransactions();
        // While switching, a ProgressDialogFragment is shown under the tag "dialog".
        assertTrue("wait dialog", main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProgressDialogFragment);
        runSync();
        main = restarted(main);
        AppRun.waitForTexts(main, "Second app", "The second app");

        // After the restart the config names the second app and still holds the same password.
        assertEquals("second", AppConfig.getInstance(app).getApp());
        assertEquals("tide&wave=#1", AppConfig.getInstance(app).getPassword());
        // The first app's data moved into its stash, with a signature.json that lists root.json.
        File stash = AppStore.getAppDir(app, "sample");
        assertEquals(new String(firstRoot, "UTF-8"), read(new File(stash, "data/root.json")));
        assertTrue(new JSONObject(read(new File(stash, "signature.json"))).has("root.json"));

        // No sync is run on the way back; the checks below show the first app's files returned
        // from its stash and the second app's files moved into its own.
        perform(main, "switch-app", "sample");
        main = restarted(main);
        AppRun.waitForTexts(main, "Lighthouse");

        assertEquals("sample", AppConfig.getInstance(app).getApp());
        assertEquals(new String(firstRoot, "UTF-8"), read(new File(dataDir, "root.json")));
        assertFalse(new File(dataDir, "second.txt").exists());
        assertTrue(new File(AppStore.getAppDir(app, "second"), "data/second.txt").exists());
    }

    @Test
    public void removeAppDeletesTheOthersStash() throws Exception {
        // Builds the other app's stash by hand, with data/root.json and signature.json, then
        // registers the app.
        final File stash = AppStore.getAppDir(app, "other");
        new File(stash, "data").mkdirs();
        Files.write(new File(stash, "data/root.json").toPath(), "{}".getBytes("UTF-8"));
        Files.write(new File(stash, "signature.json").toPath(), "{}".getBytes("UTF-8"));
        AppStore.addApp(app, "other");

        perform(activity, "remove-app", "other");
        // Polled rather than checked once, so the deletion may finish after perform returns.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !stash.exists();
            }
        });

        // The app is also dropped from the registered names.
        assertFalse(AppStore.getAppNames(app).contains("other"));
    }

    private void perform(FragmentActivity context, String name, String parameter) throws Exception {
        // Cleared so runSync only sees services this action starts.
        shadowOf(app).clearStartedServices();
        // Restarts asked for before the action (one a change of root.json asks each time) don't count.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        JSONObject json = new JSONObject().put("action", name).put("parameter", parameter);
        // Builds the Action from its JSON against the context, performs it, and requires it to
        // report it was handled.
        assertTrue(new Action.Builder().applyJson(context, json, null, false).build(context).perform(context));
    }

    /** Waits for the app to restart from the main activity and returns the restarted one. */
    private DynappActivity restarted(final DynappActivity from) throws Exception {
        final Intent[] restart = new Intent[1];
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes and discards the next started activity until one carries the
                // RELOAD category.
                restart[0] = shadowOf(from).getNextStartedActivity();
                return restart[0] != null && restart[0].hasCategory("se.lanteno.dynapp.category.RELOAD");
            }
        });
        // Finishing the old activity first mirrors a restart, where it gives way to the launcher.
        from.finish();
        // The launcher is built from the restart intent and finishes once it has started the main
        // activity.
        final LauncherActivity launcher = Robolectric.buildActivity(GMSLauncherActivity.class, restart[0]).setup().get();
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        // The launcher's started intent opens the new main activity.
        return AppRun.show(shadowOf(launcher).getNextStartedActivity());
    }

    /** Waits for the switch to ask for a sync (the one that reports back) and runs that sync. */
    private void runSync() throws Exception {
        final Intent[] sync = new Intent[1];
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one service can start; only a SyncService intent with the
                // dynapp.changereceiver extra is the sync that reports back to the switch.
                Intent started = shadowOf(app).getNextStartedService();
                if (started != null && SyncService.class.getName().equals(started.getComponent().getClassName())
                        && started.hasExtra("dynapp.changereceiver")) {
                    sync[0] = started;
                }
                return sync[0] != null;
            }
        });
        // Runs the intent service's work directly inside the test.
        Robolectric.buildIntentService(SyncService.class, sync[0]).create().handleIntent();
        // Runs work posted back to the main looper, such as the switch's reaction to the sync.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
