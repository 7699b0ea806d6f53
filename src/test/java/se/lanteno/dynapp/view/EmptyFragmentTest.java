package se.lanteno.dynapp.view;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory2;

/** A split screen without a configured pane falls back to the registered view-empty screen. */
@RunWith(RobolectricTestRunner.class)
public class EmptyFragmentTest {

    @Test
    public void splitWithoutPanesShowsEmptyScreens() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Action action = new Action.Builder()
                .applyJson(activity, new JSONObject().put("action", "view-split"), null, false).build(activity);
        Fragment split = ActionHandlerFactory2.getActionHandler(activity).getDialogFragment(action);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, split).commitNow();
        ShadowLooper.idleMainLooper();

        assertTrue(split.getChildFragmentManager().findFragmentByTag("mainview") instanceof EmptyFragment);
        assertTrue(split.getChildFragmentManager().findFragmentByTag("accessoryview") instanceof EmptyFragment);
    }
}
