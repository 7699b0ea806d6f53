/*
 * Applies one named attribute, resolved from JSON against content, to a view and returns the
 * resolved text.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public interface AttributeBinder {
    String bind(View view, String name, JSONObject value, ContentNode contentNode);
}
