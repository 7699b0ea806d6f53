/*
 * Contract for a factory that inflates a field's view, builds its FieldState from JSON properties
 * and a content source, and reports its keys.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public interface FieldFactory {

	View createView(ViewGroup parent, LayoutInflater inflater);
	
	FieldState createField(Context context, JSONObject data, ContentNode contentSource, FormContext registry);

	Set<String> getKeys();
}
