/*
 * Resolves a switch source in two passes through BindingResolver's static helpers. The selector is
 * resolved to a string, and the chosen case text is then resolved again as a value, so a case may
 * itself be a source or "$key". getSources gathers the keys read by the selector, by every case
 * and by the default, so a change to any of them counts as a source, not only the case that is
 * chosen now.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Source type "switch": resolves "value" (a source or "$key"), then resolves the entry of
 * "cases" named by that value, or "default" when no case matches.
 */
public class SwitchHandler implements ValueSource {

    @Override
    public String getType() {
        return "switch";
    }

    @Override
    public Object resolve(Context context, BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        String value = BindingResolver.resolveString(context, json.optString(key, null), content);
        JSONObject cases = json.optJSONObject("cases");
        // A null selector or an absent "cases" object skips straight to the default. For example,
        // the value "b" with cases {"a":"x"} finds no entry and leaves chosen null.
        String chosen = cases != null && value != null ? cases.optString(value, null) : null;
        if (chosen == null) {
            chosen = json.optString("default", null);
        }
        // With neither a matching case nor a "default" the result is null, not an empty string.
        return chosen != null ? BindingResolver.resolveValue(context, chosen, content) : null;
    }

    @Override
    public Set<String> getSources(BindingResolver resolver, JSONObject json, ContentNode content, String key) {
        Set<String> sources = new HashSet<String>(resolver.resolveKeys(json.optString(key, null), content, "value"));
        JSONObject cases = json.optJSONObject("cases");
        if (cases != null) {
            Iterator<String> it = cases.keys();
            while (it.hasNext()) {
                sources.addAll(resolver.resolveKeys(cases.optString(it.next()), content, "value"));
            }
        }
        if (json.has("default")) {
            sources.addAll(resolver.resolveKeys(json.optString("default"), content, "value"));
        }
        return sources;
    }
}
