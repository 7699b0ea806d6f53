/*
 * Contract for the factory that turns a field type string into an inflated view, a FieldState
 * holding the field's value and behaviour, and a numeric type id.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

public interface FormFieldFactory {
    View inflateView(final String fieldType, final ViewGroup parent, final LayoutInflater inflater);
    /**
     * Receives the field's JSON definition and the form context that the state reads shared data
     * from.
     */
    FieldState createFieldState(final String fieldType, Context context, final JSONObject field, final ContentNode contentSource, final FormContext dataProvider);
    int getFieldTypeId(final String type);
}
