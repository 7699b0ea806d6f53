/*
 * Value source that returns the raw value under the given key of the binding JSON, with no
 * resolution, and reports no source keys.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public class LiteralSource implements ValueSource {

    @Override
    public String getType() {
        return "literal";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver,
                          JSONObject json, ContentNode content, String key) {
        // Null when json or key is null; otherwise whatever opt returns, which is null for a
        // missing key.
        return json != null && key != null ? json.opt(key) : null;
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json,
                                  ContentNode content, String key) {
        return Collections.emptySet();
    }

}
