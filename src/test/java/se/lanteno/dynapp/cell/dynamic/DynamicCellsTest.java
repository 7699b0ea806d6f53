package se.lanteno.dynapp.cell.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppBootstrap;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.m.SignatureStore;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

/**
 * Cells built from signed JSON layout data items: a "view-cell-wrapper" screen shows its layout,
 * its text input posts what is typed, imports and class templates apply, and a layout changed by a
 * sync rebuilds the cell.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicCellsTest {

    private static final String FORM = "{\"type\":\"linear\",\"name\":\"root\",\"orientation\":\"vertical\",\"width\":\"fill\",\"height\":\"wrap\",\"subviews\":["
            + "{\"type\":\"text\",\"name\":\"title\",\"text\":\"Hello\",\"width\":\"fill\",\"height\":40},"
            + "{\"type\":\"image\",\"name\":\"photo\",\"width\":\"fill\",\"height\":80},"
            + "{\"type\":\"textinput\",\"name\":\"name\",\"width\":\"fill\",\"height\":48},"
            + "{\"type\":\"text\",\"name\":\"echo\",\"width\":\"fill\",\"height\":40},"
            + "{\"type\":\"collection\",\"name\":\"items\",\"width\":\"fill\",\"height\":300,\"layout\":{\"columns\":1}}]}";

    private Application app;
    private final List<ActivityController<DynappActivity>> screens = new ArrayList<ActivityController<DynappActivity>>();

    @Before
    public void putLayouts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application: the cell host and the broadcast manager made for an
        // earlier one are dropped, as in a new process.
        Field host = DynamicCells.class.getDeclaredField("host");
        host.setAccessible(true);
        host.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AppBootstrap.bootstrap(app);
        putItem("cell-form.json", FORM);
        putItem("cell-item.json", "{\"type\":\"text\",\"name\":\"title\",\"width\":\"fill\",\"height\":40}");
        putItem("config-items.json", "{\"content\":\"places.json\",\"layout\":{\"cell\":\"cell-item.json\"},"
                + "\"itembindings\":[{\"view\":\"title\",\"source\":\"$title\"}]}");
        putItem("config-form.json", "{\"layout\":{\"cell\":\"cell-form.json\"},\"bindings\":["
                + "{\"view\":\"echo\",\"source\":\"$event:view/name/value\"},"
                + "{\"view\":\"items\",\"source\":{\"config\":\"config-items.json\"}}]}");
    }

    @After
    public void closeScreens() {
        // Screens left open would hear the next test's data changes.
        for (ActivityController<DynappActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    // Job: a screen shows a cell built from a signed JSON layout data item.

    @Test
    public void cellWrapperShowsTheSignedLayout() throws Exception {
        DynappActivity screen = openCellWrapper("config-form.json");
        View root = screen.getWindow().getDecorView();

        final LinearLayout linear = (LinearLayout) root.findViewWithTag("root");
        assertEquals(LinearLayout.VERTICAL, linear.getOrientation());
        assertEquals("Hello", ((TextView) linear.findViewWithTag("title")).getText().toString());
        assertTrue(linear.findViewWithTag("photo") instanceof ImageView);
        assertTrue(linear.findViewWithTag("name") instanceof EditText);
        final RecyclerView items = (RecyclerView) linear.findViewWithTag("items");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items.getAdapter() != null && items.getAdapter().getItemCount() == 3;
            }
        });
    }

    // Job: typing in a text input posts its value, and a bound text shows it.

    @Test
    public void typedTextIsPostedAndShownByTheBoundText() throws Exception {
        final DynappActivity screen = openCellWrapper("config-form.json");
        EditText input = (EditText) screen.getWindow().getDecorView().findViewWithTag("name");

        input.setText("Ada");
        shadowOf(Looper.getMainLooper()).idle();

        Event posted = screen.getEventBus().getSticky("event:view/name/value");
        assertEquals("Ada", posted.getValue());
        waitFor(new Callable<Boolean>() {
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
        putItem("layout-classes.json", "{\"row\":{\"orientation\":\"horizontal\",\"padding\":\"small\"}}");
        putItem("layout-constants.json", "{\"small\":8}");
        putItem("cell-footer.json", "{\"type\":\"text\",\"name\":\"footer\",\"text\":\"Imported\",\"width\":\"fill\",\"height\":40}");
        putItem("cell-card.json", "{\"type\":\"linear\",\"name\":\"card\",\"class\":\"row\",\"width\":\"fill\",\"height\":\"wrap\","
                + "\"subviews\":[{\"type\":\"import\",\"layout\":\"cell-footer.json\"}]}");
        putItem("config-card.json", "{\"layout\":{\"cell\":\"cell-card.json\"}}");

        View root = openCellWrapper("config-card.json").getWindow().getDecorView();

        LinearLayout card = (LinearLayout) root.findViewWithTag("card");
        assertEquals(LinearLayout.HORIZONTAL, card.getOrientation());
        assertTrue(card.getPaddingLeft() > 0);
        assertEquals("Imported", ((TextView) card.findViewWithTag("footer")).getText().toString());
    }

    // Job: a layout changed by a sync rebuilds the cell on the screen that uses it.

    @Test
    public void syncedLayoutChangeRebuildsTheCell() throws Exception {
        final DynappActivity screen = openCellWrapper("config-form.json");
        putItem("cell-form.json", FORM.replace("Hello", "Changed"));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen's watch list is written on a background thread, so the sync's
                // broadcast is repeated until the screen has heard it.
                GroupChangeRegistry.broadcastChanges(app, new String[] {"cell-form.json"}, new String[0]);
                shadowOf(Looper.getMainLooper()).idle();
                TextView title = (TextView) screen.getWindow().getDecorView().findViewWithTag("title");
                return title != null && "Changed".equals(title.getText().toString());
            }
        });
    }

    // Rules the jobs rest on.

    @Test
    public void unknownTypeIsRefusedAndMissingLayoutIsNoCell() throws Exception {
        CellHost host = DynamicCells.getCellHost(app);
        FrameLayout parent = new FrameLayout(app);
        try {
            host.createView(app, new JSONObject("{\"type\":\"nosuchtype\"}"), parent, new FrameLayout.LayoutParams(1, 1), 0);
            fail("an unknown type must not build");
        } catch (CellException expected) {
        }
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
        LocalCacheFactory.getInstance(app).save(app, "cell-tampered.json",
                new ByteArrayInputStream("{\"type\":\"text\"}".getBytes(StandardCharsets.UTF_8)));
        SignatureStore.getInstance(app).storeSignature("cell-tampered.json",
                Base64.encodeToString(sign("{\"type\":\"image\"}".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        try {
            host.createCell(app, "cell-tampered.json", new FrameLayout(app));
            fail("a layout with a wrong signature must not build");
        } catch (DynamicException expected) {
        }
    }

    /**
     * Opens a "view-cell-wrapper" screen with the given config data item, the way an action from
     * JSON config does: the screen in the foreground starts the new one.
     */
    private DynappActivity openCellWrapper(String config) throws Exception {
        screens.add(Robolectric.buildActivity(DynappActivity.class).setup());
        shadowOf(Looper.getMainLooper()).idle();
        Action action = new Action.Builder()
                .applyJson(app, new JSONObject().put("action", "view-cell-wrapper").put("config", config), null)
                .build(app);
        action.perform(app);
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<DynappActivity> screen = Robolectric.buildActivity(DynappActivity.class, next).setup();
        screens.add(screen);
        DynappActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Puts a data item in the local store with its signature, as a sync does.
     */
    private void putItem(String name, String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        Context context = app;
        LocalCacheFactory.getInstance(context).save(context, name, new ByteArrayInputStream(data));
        SignatureStore.getInstance(context).storeSignature(name, Base64.encodeToString(sign(data), Base64.NO_WRAP));
    }

    private static byte[] sign(byte[] data) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("tools/sample-signing-key.pem")), StandardCharsets.US_ASCII);
        byte[] der = java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for the screen");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
