package se.lanteno.dynapp.statistics;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded actions exported for one upload to the statistics URL. After a successful upload
 * it is handed back to {@link StatisticsTracker#clearSent} so just these records are removed.
 */
public class ActionPayload {

    private final JSONArray actions;
    private final List<Long> ids = new ArrayList<Long>();

    ActionPayload(JSONArray actions) {
        this.actions = actions;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject record = actions.optJSONObject(i);
            if (record != null) {
                ids.add(record.optLong("id"));
            }
        }
    }

    /** The platform name sent to the server with every request. */
    public static String platform() {
        return "android";
    }

    List<Long> getIds() {
        return ids;
    }

    /**
     * {@code {"platform", "appid", "actions": [{"id", "time", "action", "parameter", "statistics"?}]}},
     * or null when nothing was recorded.
     */
    public JSONObject buildPayload(Context context) {
        if (actions.length() == 0) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("platform", platform());
            payload.put("appid", context.getPackageName());
            payload.put("actions", actions);
            return payload;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
