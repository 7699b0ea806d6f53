/*
 * Attaches an IndicatorView to a Robolectric activity, gives it a BallBeatIndicator, then moves
 * the activity through pause and resume with ActivityController, checking the indicator's running
 * state after each step.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.wang.avi.Indicator;
import com.wang.avi.indicators.BallBeatIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The loading indicator animates while its activity is resumed and stops while it is paused. */
@RunWith(RobolectricTestRunner.class)
public class IndicatorViewTest {

    @Test
    public void indicatorFollowsItsActivity() {
        // setup and visible bring the activity to a resumed, visible state before the view is
        // added.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup().visible();
        IndicatorView view = new IndicatorView(controller.get());
        controller.get().setContentView(view);
        Indicator indicator = new BallBeatIndicator();
        view.setIndicator(indicator);

        // Pausing first means the later check proves that resume starts the indicator again.
        controller.pause();
        assertFalse(indicator.isRunning());
        controller.resume();
        assertTrue(indicator.isRunning());
    }
}
