/*
 * Callback through which a cell hands a new string value to ValueBinding, which posts it on the
 * event bus.
 */
package se.lanteno.dynapp.binding;

public interface ValueListener {

    void onValueUpdated(String value);
}
