/*
 * Shows an intent through IntentDelegate.showIntent and checks the round trip: the headless
 * fragment is added under the tag intentDelegate, starts the intent for a result, passes the
 * result with the caller's request code to the listener, and is gone from the FragmentManager
 * afterwards.
 */
package se.lanteno.dynapp.view.form.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A field's intent is started through the headless fragment, its result reaches the listener with
 * the caller's request code, and the fragment then removes itself from the FragmentManager.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentDelegateTest {

    @Test
    public void resultReachesListenerAndDelegateRemovesItself() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        final Intent[] received = new Intent[1];
        // codes[0] holds the request code and codes[1] the result code the listener received.
        final int[] codes = new int[2];

        // Robolectric records the started intent instead of launching anything, so any intent
        // works here.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Request code 7 is the caller's own; the test checks the same number reaches the
        // listener.
        IntentDelegate.showIntent(activity, pick, 7, new IntentDelegate.ActivityResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                codes[0] = requestCode;
                codes[1] = resultCode;
                received[0] = data;
            }
        });
        // showIntent only queues the add; running it makes the fragment findable by tag and lets
        // it start the intent.
        fm.executePendingTransactions();
        assertNotNull(fm.findFragmentByTag("intentDelegate"));

        ShadowActivity shadow = shadowOf(activity);
        // peek reads the start-for-result record without removing it; its intent is the key
        // receiveResult needs.
        Intent started = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());

        Intent data = new Intent().putExtra("picked", "photo.jpg");
        // Delivers the result as if the picker activity had finished with it.
        shadow.receiveResult(started, Activity.RESULT_OK, data);
        // The fragment's removal is a queued transaction, so it is run before checking the tag is
        // gone.
        fm.executePendingTransactions();

        assertEquals(7, codes[0]);
        assertEquals(Activity.RESULT_OK, codes[1]);
        assertEquals("photo.jpg", received[0].getStringExtra("picked"));
        assertNull(fm.findFragmentByTag("intentDelegate"));
    }
}
