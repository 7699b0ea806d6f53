package se.lanteno.dynapp.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton class used tracking and broadcasting state per view.
 */
public class ViewStateTracker {
  private static final String TAG = ViewStateTracker.class.getSimpleName();
  private static ViewStateTracker instance;
  /**
   * Views paused during a configuration change, so the matching resume is not reported.
   */
  private Set<String> pausedViews;

  /**
   * Uses double checked locking.
   */
  public static ViewStateTracker getInstance() {
    if (instance == null) {
      synchronized (ViewStateTracker.class) {
        if (instance == null) {
          instance = new ViewStateTracker();
        }
      }
    }
    return instance;
  }

  private ViewStateTracker() {
    pausedViews = new HashSet<>();
  }

  /**
   * Publishes an event with the new view state, if the view was not paused for a configuration
   * change.
   */
  public void onViewResumed(EventBus eventBus, String view) {
    // Null or empty view names are ignored.
    if (!TextUtils.isEmpty(view)) {
      // A resume after a configuration change consumes the mark and posts nothing.
      if (pausedViews.contains(view)) {
        pausedViews.remove(view);
      } else {
        publishViewState(eventBus, view, "foreground");
      }
    }
  }

  /**
   * Publishes an event with the new view state, if the view isn't paused for a configuration
   * change.
   */
  public void onViewPaused(Activity activity, EventBus eventBus, String view) {
    if (!TextUtils.isEmpty(view)) {
      boolean changingConfigurations = activity.isChangingConfigurations();

      if (changingConfigurations) {
        pausedViews.add(view);
      } else {
        publishViewState(eventBus, view, "background");
      }
    }
  }

  private void publishViewState(EventBus eventBus, String view, String state) {
    Log.d(TAG, "View " + view + " is now entering state: " + state);
    // Example: view "home" posts sticky "foreground" or "background" on "event:view/home/state" in
    // application scope.
    eventBus.post(new Event(EventScope.APPLICATION,
        "event:view/" + view + "/state", state, true));
  }
}
