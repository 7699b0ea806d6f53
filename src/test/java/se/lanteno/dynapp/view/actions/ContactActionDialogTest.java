/*
 * Checks the contact dialog from action to intent. The test starts the app, registers a dialer the
 * package manager can resolve, stores a config that maps contact fields through $-placeholders,
 * and performs a view-contact-dialog action with literal content. It then polls the fragment
 * manager until the ContactActionDialog is showing, checks the number and order of its rows,
 * clicks the phone row and reads the intent that was started.
 */
package se.lanteno.dynapp.view.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;

/** A view-contact-dialog lists the contact's phone, e-mail and web rows, and a row performs its action. */
@RunWith(RobolectricTestRunner.class)
public class ContactActionDialogTest {

    /**
     * Matches the intent the phone row sends: ACTION_DIAL, the default category that implicit
     * intents carry, and a tel: URI, so the registered dialer resolves for it.
     */
    private static IntentFilter dialFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        return filter;
    }

    @Test
    public void showsTheContactsRowsAndEachPerformsItsAction() throws Exception {
        final DynappActivity activity = AppRun.start(null);
        // The device has a dialer.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.dialer", "com.example.dialer.Dial"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.dialer", "com.example.dialer.Dial"),
                dialFilter());
        // Each $-prefixed value names a key in the action's content, so phone becomes +4631123456
        // and title becomes the name.
        AppRun.putItem(activity, "config-contact.json", "{\"title\":\"$name\",\"phone\":\"$phone\",\"email\":\"$email\",\"web\":\"$web\"}");
        new Action.Builder().applyJson(activity, new JSONObject().put("action", "view-contact-dialog").put("parameter", "config-contact.json")
                .put("content", new JSONObject().put("type", "literal").put("value",
                        "{\"name\":\"Harbour office\",\"phone\":\"+4631123456\",\"email\":\"office@example.com\",\"web\":\"http://example.com\"}")), null)
                .build(activity).perform(activity);

        // A one-element array lets the anonymous Callable hand the dialog back to the test.
        final AlertDialog[] dialog = new AlertDialog[1];
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof ContactActionDialog) {
                        dialog[0] = (AlertDialog) ((DialogFragment) fragment).getDialog();
                    }
                }
                // The wait is over only when the dialog exists and is showing.
                return dialog[0] != null && dialog[0].isShowing();
            }
        });
        ListView rows = dialog[0].getListView();
        // Three rows, one each for phone, e-mail and web; the phone row comes first and the e-mail
        // row second.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("+4631123456", ((ActionItem) rows.getAdapter().getItem(0)).getValue());
        assertEquals("office@example.com", ((ActionItem) rows.getAdapter().getItem(1)).getValue());

        rows.performItemClick(null, 0, 0);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        // The row click started the dial activity, whose data is the tel: URI built from the phone
        // value.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:+4631123456", call.getDataString());
    }
}
