/*
 * Reads the candidate array under the given key and resolves each candidate in order, returning
 * the first non-empty value. getSources collects the keys of every candidate, not just the chosen
 * one.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Source type "select": "value" is an array of sources (or "$key" strings); the first one that
 * resolves to a non-empty value is the result.
 */
public class SelectHandler implements ValueSource {

    @Override
    public String getType() {
        return "select";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        // A missing or non-array entry gives a null result and no sources.
        JSONArray candidates = json.optJSONArray(key);
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            // For example ["$nick", "$name"] with nick "" and name "Ann" skips nick and gives
            // "Ann".
            Object value = BindingResolver.resolveValue(context, candidates.optString(i), content);
            if (value != null && !TextUtils.isEmpty(value.toString())) {
                return value;
            }
        }
        return null;
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        Set<String> sources = new HashSet<String>();
        JSONArray candidates = json.optJSONArray(key);
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            // All candidates count, because a change to an earlier one can change which value is
            // chosen.
            sources.addAll(resolver.resolveKeys(candidates.optString(i), content, "value"));
        }
        return sources;
    }
}
