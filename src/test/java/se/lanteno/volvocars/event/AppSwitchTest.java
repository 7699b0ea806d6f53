package se.lanteno.volvocars.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File content = folder.newFolder("content");
        File data = new File(content, "data");
        data.mkdirs();
        for (File item : new File("src/main/assets/dynapp/data").listFiles()) {
            Files.copy(item.toPath(), new File(data, item.getName()).toPath());
        }
        File second = new File(content, "apps/second/data");
        second.mkdirs();
        Files.write(new File(second, "root.json").toPath(),
                "{\"action\":\"view-text\",\"title\":\"Second app\",\"parameter\":\"second.txt\"}".getBytes("UTF-8"));
        Files.write(new File(second, "second.txt").toPath(), "The second app".getBytes("UTF-8"));
        server = new ContentServer(content, ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        int port = server.start(0);

        AppBootstrap.bootstrap(app);
        AppConfig.configureFromUri(app, "event-switch://?hostname=127.0.0.1:" + port);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void switchAppStashesTheDataAndSwitchingBackRestoresIt() throws Exception {
        File dataDir = AppBootstrap.getDataDir(app);
        final File secondItem = new File(dataDir, "second.txt");
        byte[] firstRoot = Files.readAllBytes(new File(dataDir, "root.json").toPath());

        perform("switch-app", "second");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue("wait dialog", activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProgressDialogFragment);
        runSync();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return secondItem.exists();
            }
        });

        assertEquals("second", AppConfig.getInstance(app).getApp());
        File stash = AppStore.getAppDir(app, "sample");
        assertEquals(new String(firstRoot, "UTF-8"), read(new File(stash, "data/root.json")));
        assertTrue(new JSONObject(read(new File(stash, "signature.json"))).has("root.json"));

        perform("switch-app", "sample");
        runSync();

        assertEquals("sample", AppConfig.getInstance(app).getApp());
        assertEquals(new String(firstRoot, "UTF-8"), read(new File(dataDir, "root.json")));
        assertFalse(secondItem.exists());
        assertTrue(new File(AppStore.getAppDir(app, "second"), "data/second.txt").exists());
    }

    @Test
    public void removeAppDeletesTheOthersStash() throws Exception {
        final File stash = AppStore.getAppDir(app, "other");
        new File(stash, "data").mkdirs();
        Files.write(new File(stash, "data/root.json").toPath(), "{}".getBytes("UTF-8"));
        Files.write(new File(stash, "signature.json").toPath(), "{}".getBytes("UTF-8"));
        AppStore.addApp(app, "other");

        perform("remove-app", "other");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !stash.exists();
            }
        });

        assertFalse(AppStore.getAppNames(app).contains("other"));
    }

    private void perform(String name, String parameter) throws Exception {
        shadowOf(app).clearStartedServices();
        JSONObject json = new JSONObject().put("action", name).put("parameter", parameter);
        assertTrue(new Action.Builder().applyJson(activity, json, null, false).build(activity).perform(activity));
    }

    /** Waits for the switch to ask for a sync and runs that sync. */
    private void runSync() throws Exception {
        final Intent[] sync = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started = shadowOf(app).getNextStartedService();
                if (started != null && SyncService.class.getName().equals(started.getComponent().getClassName())) {
                    sync[0] = started;
                }
                return sync[0] != null;
            }
        });
        Robolectric.buildIntentService(SyncService.class, sync[0]).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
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
}
