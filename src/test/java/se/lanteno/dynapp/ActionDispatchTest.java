/*
 * Builds actions from JSON and checks what performing them does in a Robolectric FragmentActivity.
 * A toast action shows its parameter, a show-dialog action adds a dialog fragment tagged
 * "messageDialog", an unknown name is refused by perform and by the dispatcher from
 * ActionDispatcherFactory, and an affinity string maps to a ScreenType. Each test gets a new
 * activity from setUp and turns its JSON into an Action through fromJson.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Actions from JSON config run through the app's one action registry. */
@RunWith(RobolectricTestRunner.class)
public class ActionDispatchTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so toasts and fragment
        // transactions have a live activity to run in.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private Action fromJson(String json) throws Exception {
        // A malformed JSON string throws JSONException here, which fails the test before any
        // action runs.
        return new Action.Builder().applyJson(activity, new JSONObject(json), null, false).build(activity);
    }

    @Test
    public void toastActionShowsItsText() throws Exception {
        Action action = fromJson("{\"action\":\"toast\",\"parameter\":\"Hello\"}");

        assertTrue(action.perform(activity));
        // ShadowToast records each toast shown, so the latest one's text must be exactly the
        // "parameter" value.
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showDialogActionShowsAMessageDialog() throws Exception {
        Action action = fromJson("{\"action\":\"show-dialog\",\"parameter\":{\"title\":\"T\",\"message\":\"M\"}}");

        assertTrue(action.perform(activity));
        // Fragment transactions run later on the main thread, so they are executed and the looper
        // idled before the lookup below; otherwise the dialog may not be attached or showing yet.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messageDialog");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        Action action = fromJson("{\"action\":\"no-such-action\",\"parameter\":\"Hello\"}");

        // perform gives false for a name with no handler, and the shared dispatcher's canHandle
        // agrees, so the refusal comes from the registry and not from perform alone.
        assertFalse(action.perform(activity));
        assertFalse(ActionDispatcherFactory.getActionHandler(activity).canHandle(activity, action));
        // No toast at all shows that the refused action did not fall back to showing its "Hello"
        // parameter.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void affinityIsReadByNameInAnyCase() throws Exception {
        Action action = fromJson("{\"action\":\"view-info\",\"affinity\":\"dialog\"}");

        // The lower-case "dialog" gives ScreenType.DIALOG, so the name lookup ignores case.
        assertEquals(ScreenType.DIALOG, action.getAffinity());
    }
}
