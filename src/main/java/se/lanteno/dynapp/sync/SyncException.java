/*
 * Checked exception for sync failures, with or without a message.
 */
package se.lanteno.dynapp.sync;

public class SyncException extends Exception {
    public SyncException() {
    }

    public SyncException(String detailMessage) {
        super(detailMessage);
    }
}
