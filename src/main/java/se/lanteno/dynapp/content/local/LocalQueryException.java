/*
 * Checked exception with a message, caught by LocalContentProvider around query parsing and store
 * calls.
 */
package se.lanteno.dynapp.content.local;

public class LocalQueryException extends Exception {
    public LocalQueryException(String message) {
        super(message);
    }
}
