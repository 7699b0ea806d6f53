/*
 * Two hooks, start and stop, for components that can be started and stopped.
 */
package se.lanteno.dynapp.adapter;

public interface Lifecycle {
  public void start();

  public void stop();
}
