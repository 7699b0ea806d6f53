/*
 * Runs UI actions through a bootstrapped app under Robolectric and checks what they visibly do:
 * dialog fragments, finished activities and their results, started intents, toasts, vibration,
 * sticky event-bus values and recorded statistics. Each test writes its action as JSON and hands
 * it to DeviceActionsTest.perform with either the application or a started DynappActivity; the
 * boolean that comes back says whether the action was handled. Parameters that are themselves JSON
 * are wrapped by literal. Dialogs are driven by setting their views and clicking their buttons,
 * then idling the main looper before checking.
 */
package se.lanteno.dynapp.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lanteno.dynapp.action.DeviceActionsTest.perform;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappResources;
import se.lanteno.dynapp.GMSLauncherActivity;
import se.lanteno.dynapp.statistics.StatisticsTracker;

/** Actions that act on the app's own screens, dialogs and the device's feedback, from a running app. */
@RunWith(RobolectricTestRunner.class)
public class UiActionsTest {

    /**
     * Bootstrapped anew before each test; tests that need a screen start a DynappActivity on top
     * of it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppRun.bootstrap();
    }

    /**
     * Wraps JSON text in a literal source whose value is that text quoted as a JSON string, e.g.
     * {"a":1} becomes {"type":"literal","value":"{\"a\":1}"}, so it travels as one string value
     * inside the action.
     */
    static String literal(String json) {
        return "{\"type\":\"literal\",\"value\":" + JSONObject.quote(json) + "}";
    }

    @Test
    public void dismissDialogClosesTheShownDialog() throws Exception {
        DynappActivity activity = AppRun.start(null);
        // Opening a document shows a dialog fragment tagged dialog, which gives dismiss-dialog
        // something to close.
        assertTrue(perform(activity, "{\"action\":\"opendocument\",\"parameter\":\"manual.pdf\"}"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);

        assertTrue(perform(activity, "{\"action\":\"dismiss-dialog\"}"));
        // Fragment removal is committed later by the FragmentManager; executing pending
        // transactions makes the lookup below see it.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        // With no dialog left, dismiss-dialog reports the action as not handled.
        assertFalse(perform(activity, "{\"action\":\"dismiss-dialog\"}"));
    }

    @Test
    public void backAndDismissViewCloseTheScreen() throws Exception {
        AppRun.start(null);
        DynappActivity about = AppRun.perform("{\"action\":\"view-text\",\"parameter\":\"about.txt\"}");
        assertTrue(perform(about, "{\"action\":\"back\"}"));
        assertTrue(about.isFinishing());

        DynappActivity hours = AppRun.perform("{\"action\":\"view-text\",\"parameter\":\"hours.txt\"}");
        assertTrue(perform(hours, "{\"action\":\"dismiss-view\"}"));
        assertTrue(hours.isFinishing());
    }

    @Test
    public void returnToViewStaysOnTheShownViewElseHandsItsIdBack() throws Exception {
        DynappActivity root = AppRun.start(null);
        // On the root screen, return-to-view naming the shown view leaves the activity open.
        assertTrue(perform(root, "{\"action\":\"return-to-view\",\"parameter\":\"tabs\"}"));
        assertFalse(root.isFinishing());

        DynappActivity about = AppRun.perform("{\"action\":\"view-text\",\"parameter\":\"about.txt\"}");
        // The screen is marked as not the task root before the second return-to-view, which then
        // finishes it with RESULT_OK, the view id under toViewId and the message as a toast.
        shadowOf(about).setIsTaskRoot(false);
        assertTrue(perform(about, "{\"action\":\"return-to-view\",\"parameter\":"
                + literal("{\"viewid\":\"tabs\",\"message\":\"Back to start\"}") + "}"));
        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        assertEquals("tabs", shadowOf(about).getResultIntent().getStringExtra("toViewId"));
        assertEquals("Back to start", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartStartsTheAppAgainWithTheReloadCategory() throws Exception {
        // restart needs no screen and is performed from the application.
        assertTrue(perform(app, "{\"action\":\"restart\"}"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertTrue(restart.hasCategory("se.lanteno.dynapp.category.RELOAD"));
        assertEquals(GMSLauncherActivity.class.getName(), restart.getComponent().getClassName());
        // Only these three flags are compared, by masking, so other flags on the intent do not
        // fail the test.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        assertEquals(flags, restart.getFlags() & flags);
    }

    @Test
    public void logIsHandledAndRecordsItsStatistics() throws Exception {
        StatisticsTracker tracker = StatisticsTracker.getInstance(app);
        // Earlier recorded actions are exported and cleared first, so the later check can read the
        // log action as the last exported entry.
        tracker.clearSent(tracker.exportActions());
        assertTrue(perform(app, "{\"action\":\"log\",\"parameter\":\"news\",\"statistics\":"
                + literal("{\"action\":\"opened\",\"parameter\":\"news-list\"}") + "}"));
        tracker.flush();

        JSONArray actions = tracker.exportActions().buildPayload(app).getJSONArray("actions");
        assertEquals("log", actions.getJSONObject(actions.length() - 1).getString("action"));
        assertEquals("opened", actions.getJSONObject(actions.length() - 1).getJSONObject("statistics").getString("action"));
    }

    @Test
    public void hapticVibratesByParameterWhereTheDeviceCan() throws Exception {
        // Without the VIBRATE permission, haptic is not handled.
        assertFalse(perform(app, "{\"action\":\"haptic\",\"parameter\":\"success\"}"));

        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(perform(app, "{\"action\":\"haptic\",\"parameter\":\"success\"}"));
        // success vibrates with a pattern of 0, 10, 100 and 10 ms, alternating waits and pulses;
        // heavy below uses a single 15 ms pulse.
        assertArrayEquals(new long[]{0, 10, 100, 10}, shadowOf(vibrator).getPattern());
        assertTrue(perform(app, "{\"action\":\"haptic\",\"parameter\":\"heavy\"}"));
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void datePickerPostsTheOffsetDate() throws Exception {
        DynappActivity activity = AppRun.start(null);
        AppRun.putItem(app, "config-date.json", "{\"requestid\":\"trip\",\"startdate\":\"2026-01-30\"}");
        // With startdate 2026-01-30, date/add?days=3 crosses the month end to 2026-02-02, stored
        // as a sticky event under the config's requestid trip.
        assertTrue(perform(activity, "{\"action\":\"date-picker\",\"parameter\":\"date/add?days=3\",\"config\":\"config-date.json\"}"));
        assertEquals("2026-02-02", activity.getEventBus().getSticky("event:datepicker/trip/value").getValue());
        // Thirty days back from the same startdate, not from the last result, gives 2025-12-31
        // across the year end.
        assertTrue(perform(activity, "{\"action\":\"date-picker\",\"parameter\":\"date/subtract?days=30\",\"config\":\"config-date.json\"}"));
        assertEquals("2025-12-31", activity.getEventBus().getSticky("event:datepicker/trip/value").getValue());
        // An unknown operation, or days that aren't a number, post nothing.
        perform(activity, "{\"action\":\"date-picker\",\"parameter\":\"date/shift?days=3\",\"config\":\"config-date.json\"}");
        perform(activity, "{\"action\":\"date-picker\",\"parameter\":\"date/add?days=three\",\"config\":\"config-date.json\"}");
        // The sticky value still holds 2025-12-31, so neither call above replaced it.
        assertEquals("2025-12-31", activity.getEventBus().getSticky("event:datepicker/trip/value").getValue());
    }

    @Test
    public void datePickerWithAnUnusableOutFormatPostsTheDateAsYearMonthDay() throws Exception {
        DynappActivity activity = AppRun.start(null);
        // qqq is set as outdateformat; the expected value is the same yyyy-MM-dd text the first
        // date-picker test gets.
        AppRun.putItem(app, "config-date.json", "{\"requestid\":\"trip\",\"startdate\":\"2026-01-30\",\"outdateformat\":\"qqq\"}");
        assertTrue(perform(activity, "{\"action\":\"date-picker\",\"parameter\":\"date/add?days=3\",\"config\":\"config-date.json\"}"));
        assertEquals("2026-02-02", activity.getEventBus().getSticky("event:datepicker/trip/value").getValue());
    }

    @Test
    public void datePickerDialogPostsThePickedDate() throws Exception {
        DynappActivity activity = AppRun.start(null);
        AppRun.putItem(app, "config-date.json", "{\"requestid\":\"trip\",\"startdate\":\"2026-01-30\",\"startdateformat\":\"yyyy-MM-dd\",\"outdateformat\":\"dd/MM yyyy\"}");
        // Without a parameter, date-picker opens a dialog preset to startdate, read with
        // startdateformat.
        assertTrue(perform(activity, "{\"action\":\"date-picker\",\"config\":\"config-date.json\"}"));

        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(30, dialog.getDatePicker().getDayOfMonth());
        // DatePicker months count from zero, so 2 is March; outdateformat dd/MM yyyy then turns 14
        // March 2026 into 14/03 2026.
        dialog.updateDate(2026, 2, 14);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run before the sticky value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("14/03 2026", activity.getEventBus().getSticky("event:datepicker/trip/value").getValue());
    }

    @Test
    public void sequenceRunsItsStepsInOrderOnItsContent() throws Exception {
        AppRun.putItem(app, "news.json", "{\"title\":\"Big news\"}");
        // Three steps run against news.json: setting the variable step to one, a toast of
        // $env_usr_step, then a toast of $title resolved from the sequence's content.
        assertTrue(perform(app, "{\"action\":\"sequence\",\"content\":\"news.json\",\"parameter\":" + literal(
                "[{\"action\":\"set-environment-variable\",\"parameter\":" + literal("{\"key\":\"step\",\"value\":\"one\"}")
                        + "},{\"action\":\"toast\",\"parameter\":\"$env_usr_step\"},{\"action\":\"toast\",\"parameter\":\"$title\"}]") + "}"));
        // Exactly two toasts, one and then Big news, show the steps ran in order and that the
        // variable was set before the second step read it.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("one"));
        assertEquals("Big news", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmAsksFirstAndRemembersDontShowAgain() throws Exception {
        DynappActivity activity = AppRun.start(null);
        String action = "{\"action\":\"toast\",\"parameter\":\"Deleted\",\"confirm\":{\"message\":\"Delete all?\",\"groupid\":\"delete\"}}";
        assertTrue(perform(activity, action));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete all?", shadowOf(confirm).getMessage().toString());
        // No toast yet: the wrapped toast waits for the confirm dialog's answer.
        assertNull(ShadowToast.getLatestToast());

        ((CheckBox) confirm.findViewById(DynappResources.IdRes.checkbox)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The checkbox was ticked before the positive button was pressed, and the toast runs once
        // the looper is idled.
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        assertTrue(perform(activity, action));
        // The latest dialog is still the first one, so no new dialog was shown and the toast ran
        // straight away for a second count.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * Types a code into the lock dialog held by the fragment tagged dialog, presses its positive
     * button and idles the main looper so the outcome shows before the caller checks toasts.
     */
    private static void enterCode(DynappActivity activity, String code) {
        android.support.v4.app.DialogFragment lock =
                (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) lock.getDialog();
        ((EditText) dialog.findViewById(AppResources.IdRes.editText)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openLockRefusesAWrongCodeAndRunsTheUnlockActionOnTheRightOne() throws Exception {
        DynappActivity activity = AppRun.start(null);
        AppRun.putItem(app, "lock-door.json", "{\"secret\":\"1234\",\"realm\":\"door\",\"message\":\"Door code?\","
                + "\"errormessage\":\"Wrong code\",\"unlockaction\":{\"action\":\"toast\",\"parameter\":\"Door open\"}}");
        String openLock = "{\"action\":\"openlock\",\"parameter\":\"lock-door.json\"}";

        assertTrue(perform(activity, openLock));
        // A wrong code shows the lock's errormessage as a toast.
        enterCode(activity, "0000");
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());

        assertTrue(perform(activity, openLock));
        enterCode(activity, "1234");
        assertEquals("Door open", ShadowToast.getTextOfLatestToast());

        // The code is remembered for the realm: the lock opens at once.
        ShadowToast.reset();
        // Toasts were reset just above, so the toast checked here can only come from this third
        // openlock, run without entering a code.
        assertTrue(perform(activity, openLock));
        assertEquals("Door open", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openLockWithUnlockDeviceAsksTheDeviceCredential() throws Exception {
        DynappActivity activity = AppRun.start(null);
        AppRun.putItem(app, "lock-device.json", "{\"inputtype\":\"unlockdevice\",\"message\":\"Confirm it is you\","
                + "\"unlockaction\":{\"action\":\"toast\",\"parameter\":\"Unlocked\"}}");
        // A secure keyguard is what lets the unlockdevice lock ask for the device credential.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);

        assertTrue(perform(activity, "{\"action\":\"openlock\",\"parameter\":\"lock-device.json\"}"));
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // The credential prompt is started for a result with request code 18909, and the unlock
        // action does not run before that result arrives.
        assertEquals(18909, prompt.requestCode);
        assertNull(ShadowToast.getLatestToast());

        // Feeding RESULT_OK back for the prompt and idling the looper runs the unlock toast.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unlocked", ShadowToast.getTextOfLatestToast());
    }
}
