/*
 * Collects every attribute whose key ends in "subviews", other than "subviews" itself, as a named
 * JSON array of child entries. FrameCellFactory and FrameContainer create and fill one layer for
 * each name. A "loadingsubviews" entry is always present, at least as an empty array.
 */
package se.lanteno.dynapp.cell.dynamic.layout;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MultiSubviewCell extends SubviewsCell {
    private final Map<String, JSONArray> subviewArrays;

    public MultiSubviewCell(Context context, JSONObject attributes) {
        super(context, attributes);

        subviewArrays = new HashMap<>();

        Iterator<String> iterator = attributes.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // For example, "loadingsubviews" and "errorsubviews" are collected, while "subviews"
            // is left to SubviewsCell.
            if (key.endsWith("subviews") && !key.equals("subviews")) {
                try {
                    subviewArrays.put(key, attributes.getJSONArray(key));
                } catch (JSONException e) {
                    // A matching key whose value is not an array is logged and skipped.
                    Timber.w("Could not resolve subview array for key: " + key + " in configuration:\n" + attributes);
                }
            }
        }

        // Ensures a loading layer always exists, so FrameCellFactory can check its child count and
        // add a progress bar.
        if (!subviewArrays.containsKey("loadingsubviews")) {
            subviewArrays.put("loadingsubviews", new JSONArray());
        }
    }

    public JSONArray getSubviewArray(String name) {
        return subviewArrays.get(name);
    }

    public Set<String> getSubviewNames() {
        // Returns the map's own key set, not a copy.
        return subviewArrays.keySet();
    }
}
