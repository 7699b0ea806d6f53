/*
 * Holds a fixed set of JSON properties and copies each one onto a target object, overwriting any
 * key the target already has; a null property set makes applyTo do nothing.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassTemplate {
    private static final String TAG = ClassTemplate.class.getSimpleName();
    private final JSONObject properties;

    public ClassTemplate(JSONObject properties) {

        this.properties = properties;
    }

    public void applyTo(JSONObject target) {
        if(properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A failing put is only logged, so the remaining keys are still copied.
                    target.put(key, properties.get(key));
                } catch (JSONException e) {
                    Log.e(TAG, "Could not update combined template", e);
                }
            }
        }
    }
}
