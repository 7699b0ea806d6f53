/*
 * Checked failure for a request that cannot be parsed, such as an empty alarm parameter.
 */
package se.lanteno.dynapp.component;

public class InvalidRequestException extends Exception {
    
    public InvalidRequestException() {
        super();
    }

    public InvalidRequestException(String detailMessage) {
        super(detailMessage);
    }
}
