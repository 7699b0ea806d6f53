/*
 * Checked exception type that carries only a message, with no cause.
 */
package se.lanteno.dynapp.content.local;

public class LocalContentException extends Exception {
    public LocalContentException(String message) {
        super(message);
    }
}
