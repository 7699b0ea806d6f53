/*
 * Checked failure raised when an action is not meant for a component or no component can be found
 * or created.
 */
package se.lanteno.dynapp.component;

public class ComponentException extends Exception {

    public ComponentException(String message) {
        super(message);
    }
    
}
