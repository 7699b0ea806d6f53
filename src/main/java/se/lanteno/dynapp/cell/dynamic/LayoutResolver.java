/*
 * Turns a raw layout description into a resolved tree. resolve overlays the tablet and android
 * sections, swaps an import node for the named layout, expands class templates and then spacing
 * constants, and recurses into every array whose key ends in subviews. Templates and constants
 * come from maps fixed at construction, while imported layouts come from the LayoutLoader.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.helpers.JsonUtils;

public class LayoutResolver {
    private static final String TAG = LayoutResolver.class.getSimpleName();

    private final LayoutLoader layoutLoader;
    private final Map<String, ClassTemplate> classTemplates;
    private final Map<String, Double> constants;

    public LayoutResolver(LayoutLoader layoutLoader, Map<String, ClassTemplate> classTemplates, Map<String, Double> constants) {
        this.layoutLoader = layoutLoader;
        this.classTemplates = classTemplates;
        this.constants = constants;
    }

    /**
     * Per-device overrides are merged first, tablet then android, and the android section is
     * looked up on the tablet-merged result.
     */
    public JSONObject resolve(JSONObject layout, boolean isTablet) throws CellException {
        if(isTablet) {
            JSONObject tablet = layout.optJSONObject("tablet");
            if(tablet != null) {
                layout = JsonUtils.merge(tablet, layout);
            }
        }
        JSONObject platform = layout.optJSONObject("android");
        if(platform != null) {
            layout = JsonUtils.merge(platform, layout);
        }


        // An import node is replaced wholesale by the loaded layout, which is not checked again
        // for tablet, android or import keys, though templates, constants and subviews still apply
        // to it.
        if ("import".equals(layout.optString("type"))) {
            try {
                Log.d(TAG, "Importing: "+layout.optString("layout"));
                layout = layoutLoader.loadLayout(layout.optString("layout"));
            } catch (LayoutException e) {
                throw new CellException("Could not import layout", e);
            }
        }
        // Templates run before constants, so a constant name supplied by a class template is still
        // substituted.
        layout = applySpacingConstants(applyClassTemplates(layout));

        for (String key : findSubviewKeys(layout)) {
            JSONArray subviews = layout.optJSONArray(key);
            if (subviews != null) {
                JSONArray resolvedSubviews = new JSONArray();
                // An entry that is not a JSON object is logged and dropped, so the resolved array
                // can be shorter; a CellException from a nested import propagates and aborts the
                // whole resolve.
                for (int i = 0; i < subviews.length(); i++) {
                    try {
                        JSONObject resolved = resolve(subviews.getJSONObject(i), isTablet);
                        resolvedSubviews.put(resolved);
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to resolve subview", e);
                    }
                }
                try {
                    layout.put(key, resolvedSubviews);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to update subviews", e);
                }
            }
        }

        return layout;
    }

    private JSONObject applySpacingConstants(JSONObject layout) {
        applyConstant(layout, "padding");
        applyConstant(layout, "margin");

        return layout;
    }

    /**
     * Replaces a spacing value that names a constant with its number, either per side inside an
     * object or as a single value: with small mapped to 8.0, padding {"top":"small","left":4}
     * becomes {"top":8.0,"left":4}. Values that are not constant names stay as they are, and a
     * JSON error stops the remaining keys and is only logged.
     */
    private void applyConstant(JSONObject layout, String key) {
        if(layout.has(key)) {
            JSONObject config = layout.optJSONObject(key);
            try {
                if(config != null) {
                    Iterator<String> keys = config.keys();
                    while(keys.hasNext()) {
                        String k = keys.next();
                        String value = config.getString(k);
                        if(constants.containsKey(value)) {
                            config.put(k, constants.get(value));
                        }
                    }
                    layout.put(key, config);
                } else {
                    String value = layout.getString(key);
                    if(constants.containsKey(value)) {
                        layout.put(key, constants.get(value));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not apply constants to "+key);
            }
        }

    }

    /**
     * Class names are split on single spaces and their templates copied left to right into one
     * object, so on a shared key the later class wins; unknown names are logged and skipped before
     * the result is merged with the layout.
     */
    private JSONObject applyClassTemplates(JSONObject layout) {
        String classes = layout.optString("class", null);
        if (!TextUtils.isEmpty(classes)) {
            String[] classNames = classes.split(" ");
            JSONObject combinedTemplate = new JSONObject();
            for (String className : classNames) {
                ClassTemplate classTemplate = classTemplates.get(className);
                if (classTemplate == null) {
                    Log.w(TAG, "No class defined for " + className);
                } else {
                    classTemplate.applyTo(combinedTemplate);
                }
            }
            layout = JsonUtils.merge(layout, combinedTemplate);
        }
        return layout;
    }

    /**
     * Matches any top-level key ending in subviews, so both subviews and leftsubviews count.
     */
    private static Set<String> findSubviewKeys(JSONObject object) {
        // Does not support keys in sub-objects and is prone to funky names.
        // But it should do for now.

        Set<String> keys = new HashSet<String>();

        Iterator<String> all = object.keys();
        while (all.hasNext()) {
            String key = all.next();
            if (key.endsWith("subviews")) {

                keys.add(key);
            }
        }

        return keys;
    }
}
