/*
 * Shows a view-popup action built from literal JSON in a bare AppCompatActivity, three times in a
 * row. Each time the test adds the popup fragment, polls until its title has text, reads it and
 * removes the fragment. The expected titles, First, Second and First again, show that the order
 * carries over between opens and starts over after the last item.
 */
package se.lanteno.dynapp.view;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;

/** An ordered popup shows the next item of its content each time it opens. */
@RunWith(RobolectricTestRunner.class)
public class PopupFragmentTest {

    private static final String CONTENT = "{\"items\":[{\"title\":\"First\"},{\"title\":\"Second\"}]}";
    private static final String BINDINGS = "[{\"view\":\"title\",\"source\":{\"type\":\"lookup\",\"value\":\"title\"}}]";

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private String openAndReadTitle(String cell) throws Exception {
        // Content and config are both literal values, so no item files need to be stored.
        JSONObject json = new JSONObject()
                .put("action", "view-popup")
                .put("content", new JSONObject().put("type", "literal").put("value", CONTENT))
                .put("config", new JSONObject().put("type", "literal").put("value", "{\"layout\":{\"cell\":\"" + cell + "\"},\"itembindings\":" + BINDINGS + "}"));
        Action action = new Action.Builder().applyJson(activity, json, null, false).build(activity);
        Fragment popup = UIBuilderFactory.getActionHandler(activity).getDialogFragment(action);
        // commitNow adds the fragment at once, so getView can be read right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, popup).commitNow();

        TextView title = null;
        // Up to 200 rounds of idling the main looper and sleeping 10 ms, about 2 seconds, until
        // the title has text.
        for (int i = 0; i < 200 && (title == null || title.getText().length() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            title = (TextView) popup.getView().findViewById(AppResources.IdRes.title);
        }
        // Removing the popup lets the next call add a new fragment for the next open.
        activity.getSupportFragmentManager().beginTransaction().remove(popup).commitNow();
        return title != null ? title.getText().toString() : null;
    }

    @Test
    public void orderedPopupShowsTheNextItemEachTimeItOpens() throws Exception {
        assertEquals("First", openAndReadTitle("popup-orderedcontent"));
        assertEquals("Second", openAndReadTitle("popup-orderedcontent"));
        assertEquals("First", openAndReadTitle("popup-orderedcontent"));
    }
}
