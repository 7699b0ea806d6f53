/*
 * Routes values to form fields that refer to a source by name. addListener files each binding
 * under the first dot-separated segment of its reference, such as "user" for "user.name".
 * notifyListeners looks that list up by the exact source key and pushes a value to every binding
 * in it. When the value is a JSON object, each binding gets the value at the rest of its own
 * reference path. The map is per instance, so only bindings added to the same registry are
 * reached. loadContent parses a source description and resolves it to a string through
 * BindingResolver.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;

public class FieldListenerRegistry {
    private static final String TAG = FieldListenerRegistry.class.getSimpleName();
    private Map<String, List<FieldBinding>> listeners = new HashMap<>();

    /**
     * Resolves the parsed source against the given content node and returns the resulting string.
     */
    public static String loadContent(final Context context, final String source, final ContentNode contentSource) {
        JSONObject src = BindingResolver.parseSource(source);
        String type = src.optString("type");
        if ("local".equals(type)) {

        }

        return BindingResolver.resolveString(context, src, contentSource);
    }

    /**
     * The source must equal the key that addListener stored, the first segment only, or no binding
     * is reached.
     */
    public void notifyListeners(final String source, final Object data) {
        String val;
        List<FieldBinding> listenerList = listeners.get(source);
        if(listenerList != null) {
            for(FieldBinding bnd: listenerList) {
                // A plain string goes unchanged to every binding under this source, whatever path
                // the binding names.
                if (data instanceof String) {
                    val = (String)data;
                } else if (data instanceof JSONObject) {
                    val = "";
                    // For "user.address.city" the path after the prefix is "address.city", which
                    // is looked up in the object.
                    String[] parts = bnd.getFieldName().split("\\.");
                    if (parts.length == 0) {
                        continue;
                    }

                    String src = parts[0];
                    // A name with no dot, such as "user", has nothing after the prefix and is
                    // skipped, so its value is left unchanged.
                    if (bnd.getFieldName().length() <= src.length()) {
                        continue;
                    }
                    String key = bnd.getFieldName().substring(src.length() + 1);
                    JSONObject json = (JSONObject)data;
                    val = JsonUtils.getStringByPath(json, key);
                } else {
                    // Any other type, including null, clears the binding to an empty string.
                    val = "";
                }

                bnd.setValue(val);
            }
        }
    }

    public void addListener(FieldBinding field, final String refField) {
        List<FieldBinding> listenerList;

        // A reference made only of dots splits into no parts, and the binding is then not
        // registered.
        String[] parts = refField.split("\\.");
        if (parts.length == 0) {
            return;
        }

        String src = parts[0];

        listenerList = listeners.get(src);
        if (listenerList == null) {
            listenerList = new ArrayList<>();
            listeners.put(src, listenerList);
        }

        // Duplicates are not checked, so adding the same binding twice makes it receive each value
        // twice.
        listenerList.add(field);
    }

}
