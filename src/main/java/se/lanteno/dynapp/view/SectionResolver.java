package se.lanteno.dynapp.view;

import android.content.Context;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.binder.KeyPathResolver;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Gives each list item its section title, from the screen config's {@code "section"} (a binding
 * resolved against the item) or {@code "sectionkey"} (a key path in the item).
 */
public class SectionResolver {

    private final Context context;
    private final Object section;
    private final String sectionKey;

    public SectionResolver(Context context, JSONObject config) {
        this.context = context;
        this.section = config != null ? config.opt("section") : null;
        this.sectionKey = config != null ? config.optString("sectionkey", null) : null;
    }

    public boolean hasSection() {
        return section != null || sectionKey != null;
    }

    /** The item's section title; "" when it has none. */
    public String resolve(ContentNode item) {
        String value = null;
        if (section instanceof JSONObject) {
            value = BindingResolver.resolveString(context, (JSONObject) section, item);
        } else if (section != null) {
            value = BindingResolver.resolveString(context, section.toString(), item);
        } else if (sectionKey != null) {
            value = KeyPathResolver.resolveKeyPathValue(context, item, sectionKey);
        }
        return value != null ? value : "";
    }
}
