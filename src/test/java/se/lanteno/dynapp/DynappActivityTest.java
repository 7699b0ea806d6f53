/*
 * Checks the hand-over path into DynappActivity. An Action is registered in ActionRegistry for a
 * string key, and the key travels as the handoverAction extra. After setup and a drained main
 * looper, the master container must show a TextFragment and the key must no longer resolve to an
 * action.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.view.TextFragment;

/**
 * DynappActivity shows an action handed over through ActionRegistry, as large actions are.
 */
@RunWith(RobolectricTestRunner.class)
public class DynappActivityTest {

    @Test
    public void showsTheHandedOverActionAndConsumesItsKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppBootstrap.bootstrap(app);
        Action action = new Action.Builder().setAction("view-text").setParameter("about.txt").build(app);
        String key = ActionRegistry.register(action);

        Intent intent = new Intent(app, DynappActivity.class).putExtra("handoverAction", key);
        DynappActivity activity = Robolectric.buildActivity(DynappActivity.class, intent).setup().get();
        // Idling the main looper lets posted work, such as fragment transactions, finish before
        // the container is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.master_container);
        assertTrue("screen: " + screen, screen instanceof TextFragment);
        // A null result shows the activity already removed the entry, so a second lookup with the
        // same key finds nothing.
        assertNull(ActionRegistry.removeAction(key));
    }
}
