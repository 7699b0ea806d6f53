/*
 * Checks that ViewBinder writes each binding's value into the cell view tagged with that binding's
 * view name, and that ViewBinderLoader's provider picks a binder by the view's class. The
 * environment is initialised and a ScreenActivity with its own bus is built first; bindings are
 * then applied to an inflated default cell, and a later post on the bus rebinds the one view whose
 * source reads that topic.
 */
package se.lanteno.dynapp.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.DynappEnvironment;
import se.lanteno.dynapp.DynappResources;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.adapter.DefaultEventBus;
import se.lanteno.dynapp.adapter.Event;
import se.lanteno.dynapp.adapter.EventBus;
import se.lanteno.dynapp.adapter.EventBusProvider;
import se.lanteno.dynapp.adapter.EventScope;
import se.lanteno.dynapp.content.JsonContent;

/** A cell's bindings reach its views through the binder its view class picks, and follow the event values they read. */
@RunWith(RobolectricTestRunner.class)
public class ViewBinderProviderTest {

    /** A screen with a bus, as the app's activity is. */
    public static class ScreenActivity extends Activity implements EventBusProvider {
        private final EventBus bus = new DefaultEventBus();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so views built for this screen get its
            // attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public EventBus getEventBus() {
            return bus;
        }
    }

    /**
     * Bound as a literal to the image tag; the assertion only needs the view to end up with a
     * drawable from it.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Test
    public void cellViewsGetTheirValuesFromTheBinderOfTheirClass() throws Exception {
        DynappEnvironment.initialize(RuntimeEnvironment.getApplication());
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        View cell = LayoutInflater.from(activity).inflate(DynappResources.LayoutIds.celldefault, null, false);
        activity.setContentView(cell);
        ViewBinder binder = new ViewBinder(new JSONArray("["
                + "{\"view\":\"title\",\"source\":{\"type\":\"format\",\"value\":\"#{name} in #{city}\"}},"
                + "{\"view\":\"subtitle\",\"source\":\"$event:view/qty/value\"},"
                + "{\"view\":\"image\",\"source\":{\"type\":\"literal\",\"value\":\"" + PNG + "\"}}]"));

        binder.applyBindings(activity, cell, new JsonContent(new JSONObject("{\"name\":\"Ann\",\"city\":\"Visby\"}")));

        TextView subtitle = (TextView) cell.findViewWithTag("subtitle");
        assertEquals("Ann in Visby", ((TextView) cell.findViewWithTag("title")).getText().toString());
        // Nothing has been posted for the topic yet, so the subtitle is bound to empty text.
        assertEquals("", subtitle.getText().toString());
        assertNotNull(((ImageView) cell.findViewWithTag("image")).getDrawable());
        // The binder registry binds the subtitle again when the value it reads is posted.
        activity.getEventBus().post(new Event(EventScope.SCENE, "event:view/qty/value", "3", true, 0));
        assertEquals("3", subtitle.getText().toString());

        BinderProvider provider = ViewBinderLoader.getProvider(activity);
        // CheckBox is also a TextView, yet it gets CheckedBinder, so the provider prefers the
        // binder for the more specific class.
        assertTrue(provider.binderFor(new CheckBox(activity)) instanceof CheckedBinder);
        assertTrue(provider.binderFor(new ProgressBar(activity)) instanceof ProgressBinder);
        assertTrue(provider.binderFor(new TextView(activity)) instanceof TextViewBinder);
    }
}
