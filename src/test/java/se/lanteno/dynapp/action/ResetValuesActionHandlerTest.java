/*
 * Checks the reset-values action against saved form values and a receiver registered for one form.
 * Values are saved under two form keys, and a receiver for signup records every key it is told to
 * refresh. The handler then runs once with a parameter and once without. Idling the main looper
 * after each run lets work posted to it run before the assertions check the saved values and the
 * recorded keys.
 */
package se.lanteno.dynapp.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.view.form.FormPreferences;
import se.lanteno.dynapp.view.form.FormRefreshReceiver;

/** reset-values drops a form's saved values and tells the open form to clear its fields. */
@RunWith(RobolectricTestRunner.class)
public class ResetValuesActionHandlerTest {

    @Test
    public void resetValuesClearsSavedValuesAndReachesTheOpenForm() {
        Context app = RuntimeEnvironment.getApplication();
        FormPreferences.saveValue(app, "signup", "{\"name\":\"Anna\"}");
        // A second form's value is saved so the first run can show that a parameter limits the
        // reset to the named form only.
        FormPreferences.saveValue(app, "other", "{\"amount\":\"5\"}");
        final List<String> refreshed = new ArrayList<String>();
        // The callback appends each key it receives, so the list shows both how many refreshes
        // reached the open form and for which key.
        FormRefreshReceiver openForm = FormRefreshReceiver.create(app, "signup");
        openForm.setCallback(new FormRefreshReceiver.RefreshCallback() {
            @Override
            public void onRefresh(String key) {
                refreshed.add(key);
            }
        });
        openForm.register();

        new ResetValuesActionHandler().handleAction(app,
                new Action.Builder().setAction("reset-values").setParameter("signup").build(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FormPreferences.loadValue(app, "signup"));
        assertEquals("{\"amount\":\"5\"}", FormPreferences.loadValue(app, "other"));
        assertEquals(Arrays.asList("signup"), refreshed);

        // Without a parameter every saved form goes and every open form hears it.
        new ResetValuesActionHandler().handleAction(app, new Action.Builder().setAction("reset-values").build(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FormPreferences.loadValue(app, "other"));
        // The receiver is still registered for signup, so the parameterless reset reaches it again
        // with its own key, giving two entries.
        assertEquals(Arrays.asList("signup", "signup"), refreshed);
        // Unregistering at the end leaves no receiver from this test registered with the shared
        // application.
        openForm.unregister();
    }
}
