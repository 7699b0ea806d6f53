/*
 * Contract for a form field that can receive a string value under a field name.
 */
package se.lanteno.dynapp.view.form;

public interface FieldBinding {
    void setValue(String value);
    String getFieldName();
}
