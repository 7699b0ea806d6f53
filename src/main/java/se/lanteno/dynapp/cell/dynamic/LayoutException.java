/*
 * Checked exception that pairs a message with the cause behind it.
 */
package se.lanteno.dynapp.cell.dynamic;

public class LayoutException extends Exception {
    public LayoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
