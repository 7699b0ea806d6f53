/*
 * Lazily creates one shared holder whose executor runs the tasks given to it one at a time, on a
 * single background thread.
 */
package se.lanteno.dynapp.host;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds a shared single-thread {@link Executor}.
 */
@SuppressWarnings("WeakerAccess")
public class ExecutorHolder {
  private final Executor executor;

  private static ExecutorHolder instance;

  public static synchronized ExecutorHolder getInstance() {
    // Synchronized, so two threads calling this at the same time cannot create two holders.
    if (instance == null) instance = new ExecutorHolder();
    return instance;
  }

  private ExecutorHolder() {
    executor = Executors.newSingleThreadExecutor();
  }

  public Executor getExecutor() {
    return executor;
  }
}
