/*
 * Checked exception that carries only a message; it is thrown when a context offers no event bus.
 */
package se.lanteno.dynapp.adapter;

public class EventBusException extends Exception {

  public EventBusException(String msg) {
    super(msg);
  }
}
