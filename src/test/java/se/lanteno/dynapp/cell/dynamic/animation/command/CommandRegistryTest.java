/*
 * Drives a real LottieAnimationView inside a Robolectric activity through
 * CommandRegistry.dispatch, one command URI at a time, and checks the view's progress or running
 * state after each. The commands run in sequence on the same view, so each assertion depends on
 * the state the previous command left behind.
 */
package se.lanteno.dynapp.cell.dynamic.animation.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.net.Uri;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Command URIs play, pause and seek a Lottie animation by their last path segment. */
@RunWith(RobolectricTestRunner.class)
public class CommandRegistryTest {

    /**
     * Minimal composition with no layers: 30 frames per second over frames 0 to 60, enough to give
     * progress and playback a range.
     */
    private static final String ANIMATION =
            "{\"v\":\"5.1.1\",\"fr\":30,\"ip\":0,\"op\":60,\"w\":100,\"h\":100,\"layers\":[]}";

    @Test
    public void commandsDriveTheAnimation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        LottieAnimationView view = new LottieAnimationView(activity);
        activity.setContentView(view);
        view.setComposition(LottieCompositionFactory.fromJsonStringSync(ANIMATION, "test").getValue());
        // Runs pending main-looper work so the composition is in place before the first command
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        CommandRegistry registry = CommandRegistry.getInstance();

        // A value of 25 is expected to land at progress 0.25, within a tolerance of 0.02.
        registry.dispatch(view, Uri.parse("dynapp://animation/cmd/progress?value=25"));
        assertEquals(0.25f, view.getProgress(), 0.02f);

        registry.dispatch(view, Uri.parse("dynapp://animation/cmd/play"));
        assertTrue(view.isAnimating());
        registry.dispatch(view, Uri.parse("dynapp://animation/cmd/pause"));
        assertFalse(view.isAnimating());
        // Resume after pause must start the animation again rather than leave it stopped.
        registry.dispatch(view, Uri.parse("dynapp://animation/cmd/resume"));
        assertTrue(view.isAnimating());
        registry.dispatch(view, Uri.parse("dynapp://animation/cmd/stop"));
        assertFalse(view.isAnimating());
    }
}
