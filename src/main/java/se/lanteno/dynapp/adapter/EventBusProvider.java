/*
 * Lets a context or activity expose its event bus to helpers that type-check for this interface.
 */
package se.lanteno.dynapp.adapter;

public interface EventBusProvider {

  public EventBus getEventBus();
}
