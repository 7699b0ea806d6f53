/*
 * Tracks actions on the tracker singleton, flushes them and exports a payload; an action tracked
 * after the export stays out of that payload, and clearSent removes only the exported actions.
 * Once every action is cleared, buildPayload returns null.
 */
package se.lanteno.dynapp.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recorded actions are exported for upload and only those sent are cleared. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTrackerTest {

    @Test
    public void exportsPerformedActionsAndClearsThemOnceSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StatisticsTracker tracker = StatisticsTracker.getInstance(context);
        // The two-argument form records an action without statistics.
        tracker.track("app-start", "");
        tracker.track("openurl", "https://example.org", new ActionStatistics("menu", "news"));
        // Each export follows a flush, so the tracked actions are visible to exportActions.
        tracker.flush();
        ActionPayload payload = tracker.exportActions();

        // Tracked after the export; the payload built below still has 2 actions, so the export
        // fixed its set even though it is built later.
        tracker.track("phone", "123", null);
        tracker.flush();
        JSONObject data = payload.buildPayload(context);
        JSONArray actions = data.getJSONArray("actions");
        assertEquals(2, actions.length());
        // Index 1 is the second action tracked, so tracking order is kept; its ActionStatistics
        // parameter "news" appears under statistics.
        assertEquals("openurl", actions.getJSONObject(1).getString("action"));
        assertEquals("news", actions.getJSONObject(1).getJSONObject("statistics").getString("parameter"));

        tracker.clearSent(payload);
        // Only the action tracked after the first export remains.
        actions = tracker.exportActions().buildPayload(context).getJSONArray("actions");
        assertEquals(1, actions.length());
        assertEquals("phone", actions.getJSONObject(0).getString("action"));
        tracker.clearSent(tracker.exportActions());
        // With nothing left the payload is null, not an empty actions array.
        assertNull(tracker.exportActions().buildPayload(context));
    }
}
