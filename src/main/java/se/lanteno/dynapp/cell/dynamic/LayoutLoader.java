/*
 * Loads layouts by name from the data store as parsed JSON objects and caches each one on its
 * first successful load. Read and parse errors are wrapped in LayoutException and leave the cache
 * unchanged.
 */
package se.lanteno.dynapp.cell.dynamic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;

public class LayoutLoader {
    private final DynappDataStore source;

    /**
     * Callers get these cached instances themselves, so changes a caller makes persist into later
     * loads of the same name.
     */
    private Map<String, JSONObject> cache = new HashMap<String, JSONObject>();

    public LayoutLoader(DynappDataStore source) {
        this.source = source;
    }

    public JSONObject loadLayout(String layoutName) throws LayoutException {
        JSONObject layout;
        if (cache.containsKey(layoutName)) {
            layout = cache.get(layoutName);
        } else {
            try {
                layout = new JSONObject(source.readVerifiedString(layoutName));
                cache.put(layoutName, layout);
            } catch (JSONException e) {
                throw new LayoutException("Could not parse layout: " + layoutName, e);
            } catch (IOException e) {
                throw new LayoutException("Could not load layout: " + layoutName, e);
            }
        }
        return layout;
    }
}
