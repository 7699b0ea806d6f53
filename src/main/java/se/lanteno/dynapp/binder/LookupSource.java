package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.DynappEnvironment;
import se.lanteno.dynapp.adapter.EventBusException;
import se.lanteno.dynapp.adapter.EventBusHelper;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.SetUtils;

public class LookupSource implements ValueSource {

    private static final String TAG = LookupSource.class.getSimpleName();


    @Override
    public String getType() {
        return "lookup";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        // Lookup order is the content key path, then the event bus, then DynappEnvironment.
        String key2 = json.optString(key);
        // Resolve the key first if it is itself a binding expression
        if (BindingResolver.isBindingExpression(key2)) {
            key2 = BindingResolver.resolveString(context, key2, content);
        }
        Object value = KeyPathResolver.resolveKeyPath(content, key2);
        if (value == null) {
            // Try to fetch event value from event bus if bus is available (this will throw
            // EventBusException if no event bus is available).
            try {
                String eventValue = EventBusHelper.resolveEventValue(context, key2);
                if (eventValue != null) {
                    // A non-null event value wins over the environment value.
                    return eventValue;
                }
            } catch (EventBusException e) {
                // A missing event bus is only logged, and the lookup falls through to the
                // environment.
                Log.e(TAG, "Event bus not available when trying to resolve event value for sourceKey: " + key2, e);
            }
        }

        return value != null ? value : DynappEnvironment.getInstance().get(key2);
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        // Only add the string value; binding expressions in the key are not resolved here.
        return SetUtils.setOf(json.optString(key));
    }
}
