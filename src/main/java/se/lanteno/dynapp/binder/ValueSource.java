/*
 * Contract for one kind of bindable value: getType names the kind, resolve produces its value, and
 * getSources reports the keys that value depends on.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public interface ValueSource {

    String getType();

    Object resolve(Context context, BindingResolver resolver, JSONObject valueSource, ContentNode contentNode, String skin);

    Set<String> getSources(BindingResolver resolver, JSONObject valueSource, ContentNode contentNode, String skin);

}
