/*
 * Listener interface handed each SyncItem after its data has been staged and its signature stored.
 */
package se.lanteno.dynapp.sync;

public interface ItemCallback {
    public void onItem(SyncItem item);
}
