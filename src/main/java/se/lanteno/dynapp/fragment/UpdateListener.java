/*
 * Callback with no arguments, invoked through onUpdated.
 */
package se.lanteno.dynapp.fragment;

public interface UpdateListener {
    void onUpdated();
}
