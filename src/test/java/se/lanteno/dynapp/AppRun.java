package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.lanteno.dynapp.backend.BackendRegistry;
import se.lanteno.dynapp.backend.CachePreloader;
import se.lanteno.dynapp.backend.CacheStoreProvider;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicCells;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.modifications.ContentModificationStore;
import se.lanteno.dynapp.environment.EnvironmentRegistry;
import se.lanteno.dynapp.host.RefreshScheduler;
import se.lanteno.dynapp.image.UrlImageLoader;
import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.server.ContentServer;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.sync.GroupChangeRegistry;
import se.lanteno.dynapp.store.DocumentStoreProvider;
import se.lanteno.dynapp.view.auth.AuthActivityHost;

/**
 * Test helper: runs the app from its start on the shipped sample content, with data items a test
 * adds signed by the sample key (as a sync would store them), and reads what the screens show.
 */
public final class AppRun {

    /** The main activities shown so far, whose refresh timers stop when the next test starts. */
    private static final List<DynappActivity> shown = new ArrayList<>();

    private AppRun() {
    }

    /**
     * Bootstraps the sample content into this test's application, after dropping the process-wide
     * singletons made for an earlier test's application and readying them for this one, as a new
     * process would.
     */
    public static Application bootstrap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An earlier test's activities stay resumed, and their refresh timers would keep posting
        // syncs into later tests; a new process has none of them.
        Field refresh = DynappActivity.class.getDeclaredField("refreshScheduler");
        refresh.setAccessible(true);
        for (DynappActivity activity : shown) {
            ((RefreshScheduler) refresh.get(activity)).stop();
        }
        shown.clear();
        setStatic(DynamicCells.class, "host", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Made for this application before a singleton holding an earlier one asks for it (an
        // earlier test's slideshow timer still builds cells from its activity).
        LocalBroadcastManager.getInstance(app);
        DynamicCells.getCellHost(app);
        for (Class<?> type : new Class<?>[] {LocalizationManager.class, DynappEnvironment.class, ContentModificationStore.class,
                ConfirmedGroupStore.class, SignatureStore.class, CachePreloader.class, CacheStoreProvider.class, UrlImageLoader.class,
                LocalContentStore.class, ReadStateManager.class, DocumentStoreProvider.class, BackendRegistry.class, EnvironmentRegistry.class,
                BindingResolver.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(AuthActivityHost.class, "sInstance", null);
        setStatic(ThemeManager.class, "theme", null);
        // An earlier test's group writes may still be draining, or stuck on its torn-down
        // preferences; this test's writes get a queue and a writer of their own.
        Class<?> writer = Class.forName("se.lanteno.dynapp.sync.PendingGroupWriter");
        setStatic(writer, "running", false);
        setStatic(writer, "pendingQueue", new ConcurrentLinkedQueue<Object>());
        setStatic(GroupChangeRegistry.class, "draining", false);
        ((Map<?, ?>) getStatic(GroupChangeRegistry.class, "groupReceivers")).clear();
        ((Queue<?>) getStatic(GroupChangeRegistry.class, "pendingRemovals")).clear();
        // The file provider's roots, kept for the process, are those of this test's application.
        setStatic(FileProvider.class, "sCache", new HashMap<Object, Object>());
        LocalizationManager.initialize(app);
        DynappEnvironment.initialize(app);
        ContentModificationStore.initialize(app);
        AppBootstrap.bootstrap(app);
        return app;
    }

    /**
     * Puts a data item in the local store with its signature, as a sync does.
     */
    public static void putItem(Context context, String name, String content) throws Exception {
        putItem(context, name, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void putItem(Context context, String name, byte[] data) throws Exception {
        LocalCacheFactory.getInstance(context).save(context, name, new ByteArrayInputStream(data));
        SignatureStore.getInstance(context).storeSignature(name, Base64.encodeToString(sign(data), Base64.NO_WRAP));
    }

    /**
     * Signs the bytes with the sample content key, tools/sample-signing-key.pem.
     */
    public static byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(ContentServer.readKey(new File("tools/sample-signing-key.pem")));
        signature.update(data);
        return signature.sign();
    }

    /**
     * Starts the app as a tap on the launcher icon does and returns the main activity showing the
     * root action's screen. With a root action given, it replaces the sample's root.json first.
     */
    public static DynappActivity start(String rootJson) throws Exception {
        Application app = bootstrap();
        if (rootJson != null) {
            putItem(app, "root.json", rootJson);
        }
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(DynappActivity.class.getName(), next.getComponent().getClassName());
        return show(next);
    }

    /**
     * Starts the manifest's launcher activity (GMSLauncherActivity) as a tap on the launcher icon
     * does and waits until it has handed the root action on and finished.
     */
    public static LauncherActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Class<? extends LauncherActivity> type = Class.forName(tap.getComponent().getClassName()).asSubclass(LauncherActivity.class);
        final LauncherActivity launcher = Robolectric.buildActivity(type, tap).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launcher.isFinishing();
            }
        });
        return launcher;
    }

    /**
     * Performs an action given as JSON config from the app's context, as a cell or menu does, and
     * returns the main activity it starts, or null when it starts none.
     */
    public static DynappActivity perform(String actionJson) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Action action = new Action.Builder().applyJson(app, new JSONObject(actionJson), null).build(app);
        action.perform(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : show(next);
    }

    /**
     * Creates, starts and resumes the main activity for the intent, as the system does.
     */
    public static DynappActivity show(Intent intent) throws Exception {
        ActivityController<DynappActivity> controller = Robolectric.buildActivity(DynappActivity.class, intent).setup();
        shown.add(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Runs the main looper until each given text is part of a text on screen, and returns the
     * texts shown; a failure tells the texts shown.
     */
    public static List<String> waitForTexts(final Activity activity, final String... expected) throws Exception {
        final List<String> texts = new ArrayList<>();
        try {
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
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + texts, e);
        }
        return texts;
    }

    /**
     * Runs the main looper (and lets background work go on) until the condition holds; fails after
     * 20 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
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

    /**
     * Waits until a screen's group, written in the background, follows the item (a data item's
     * name or a content URI).
     */
    public static void waitUntilFollowed(final Context context, final String item) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(context.getSharedPreferences("group-change-registry", Context.MODE_PRIVATE).getAll().values())
                        .contains(JSONObject.quote(item));
            }
        });
    }

    public static boolean isOnScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    public static void collectShownTexts(View view, List<String> texts) {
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

    /**
     * Returns the shown text view whose text is the given one, or null.
     */
    public static View findShownText(View view, String text) {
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
     * Draws the activity's window into a PNG file (run the test with GraphicsMode NATIVE).
     */
    public static void saveScreenshot(Activity activity, File file) throws Exception {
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

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
