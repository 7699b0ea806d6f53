/*
 * Listener interface called with a long time value when a sync-completed broadcast arrives.
 */
package se.lanteno.dynapp.sync;

public interface CompletedCallback {
    public void onCompleted(long time);
}
