/*
 * Checked exception that carries only a message, with no cause.
 */
package se.lanteno.dynapp.cell.dynamic;

public class DynamicException extends Exception {

    public DynamicException(String message) {
        super(message);
    }
}
