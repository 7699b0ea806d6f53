/*
 * Value source that returns the locally stored content modifications for the identifier in the
 * binding's value field, as a JSON string, and names that identifier as its only source key.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.modifications.ContentModificationStore;
import se.lanteno.dynapp.helpers.SetUtils;

public class LocalModificationsSource implements ValueSource {

    private static final String TAG = LocalModificationsSource.class.getSimpleName();

    @Override
    public String getType() {
        return "localmodifications";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver,
                          JSONObject json, ContentNode content, String key) {
        // The identifier comes from the value field, not from the key argument; a JSON conversion
        // failure is logged and yields null.
        try {
            return ContentModificationStore.getInstance()
                    .getContent(json.optString("value"))
                    .toJson()
                    .toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not convert modifications to json", e);
        }
        return null;
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json,
                                  ContentNode content, String key) {
        final String value = json.optString("value");
        // An empty or missing identifier yields an empty set, so no source key is reported.
        if (!TextUtils.isEmpty(value)) {
            return SetUtils.setOf(value);
        } else {
            return Collections.emptySet();
        }
    }

}
