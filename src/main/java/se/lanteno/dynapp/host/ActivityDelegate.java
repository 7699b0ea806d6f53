package se.lanteno.dynapp.host;

import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionRegistry;
import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.BootstrapTask;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappActivityViewModel;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.action.RestartActionHandler;
import se.lanteno.dynapp.receiver.ConnectivityReceiver;
import se.lanteno.dynapp.statistics.StatisticsTracker;

@SuppressWarnings("WeakerAccess")
public class ActivityDelegate implements ThemeUpdateListener {
  private static final String TAG = ActivityDelegate.class.getSimpleName();
  private static final Object LOCK = new Object();
  /**
   * Loaded once per process by createIntent and then shared by every delegate.
   */
  private static Class activityClass;

  /**
   * The group ids are new for each delegate instance and are never saved, so a recreated activity
   * subscribes under new ids. onThemeUpdated compares against them to tell which store changed.
   */
  private final String fragmentGroup = UUID.randomUUID().toString();
  private final String rootGroup = UUID.randomUUID().toString();
  private final String notificationGroup = UUID.randomUUID().toString();
  /**
   * Unlike the groups, these tags are restored from saved state, so fragments that are re-attached
   * after recreation are found under the same tag.
   */
  private String fragmentTag = null;
  private String detailTag = null;
  private String drawerTag = null;
  private final AppCompatActivity activity;
  private final Listener listener;
  private JSONObject rootJson;
  private DynappActivityViewModel viewModel;
  private String splash;

  private ConnectivityReceiver connectivityReceiver;

  private boolean shakeEnabled;
  private boolean isRoot;
  private boolean hasRestarted;

  /**
   * Loads the Activity class named in the app configuration.
   *
   * @return an Activity tailored for a specific application
   */
  private static Class loadActivityClass(Context context) {
    String className = null;
    // Any failure, such as an unreadable config or an unknown class name, is rethrown unchecked.
    // createIntent then fails instead of returning an intent without a target.
    try {
      AppConfig appConfig = AppConfig.loadFromAssets(context);
      className = appConfig.getActivity();

      if (!TextUtils.isEmpty(className)) {
        activityClass = Class.forName(appConfig.getActivity());
      } else { // Use default activity if none is specified
        activityClass = DynappActivity.class;
      }
    } catch (Exception e) {
      throw new RuntimeException("Could not create activity class " + className, e);
    }

    return activityClass;
  }

  /**
   * Returns an intent for the configured Activity class. The class is resolved once under LOCK,
   * and later calls reuse the cached value.
   */
  public static Intent createIntent(Context context) {
    if (activityClass == null) {
      synchronized (LOCK) {
        if (activityClass == null) {
          activityClass = loadActivityClass(context);
        }
      }
    }

    return new Intent(context, activityClass);
  }

  /**
   * Handles intents incoming from notifications
   *
   * @param context used for statistics tracking
   */
  public static void handleNotificationIntent(Intent intent, Context context) {
    // Only an intent carrying this flag as true is tracked. A missing or false flag does nothing.
    final String ACTION = "se.lanteno.dynapp.OPENFROMNOTIFICATION";
    Bundle extras = intent.getExtras();
    if (extras != null) {
      if (extras.getBoolean(ACTION, false)) {
        // Reset notification, to not trigger again in case we're restarted
        intent.putExtra(ACTION, false);

        // If the extra is absent, null is passed as the notification id.
        String notificationId = extras.getString("se.lanteno.dynapp.PUSH_NOTIFICATION_ID");
        StatisticsTracker tracker = StatisticsTracker.getInstance(context);
        tracker.track("push-opened", notificationId);
      }
    }
  }

  /**
   * The view model must be fetched before initFromIntent, which reads the root action through it.
   * The view model outlives configuration changes, so a retained root action is not rebuilt from
   * the intent.
   */
  public ActivityDelegate(AppCompatActivity activity, Listener listener, Intent intent, Bundle savedInstanceState) {
    this.activity = activity;
    this.listener = listener;

    viewModel = ViewModelProviders.of(activity).get(DynappActivityViewModel.class);

    initFromIntent(intent, savedInstanceState);
  }

  /**
   * Initializes tags, data store groups and the root action.
   *
   * @param intent the intent that started the activity
   */
  private void initFromIntent(Intent intent, Bundle savedInstanceState) {
    // The flag is cleared on this intent object, so passing the same intent again tracks nothing.
    handleNotificationIntent(intent, activity);

    fragmentTag = getTagOrRandom("fragmentTag", savedInstanceState);
    detailTag = getTagOrRandom("detailTag", savedInstanceState);
    drawerTag = getTagOrRandom("drawerTag", savedInstanceState);
    // This is true whenever saved state was written by saveState, which always stores true.
    hasRestarted = savedInstanceState != null &&
        savedInstanceState.getBoolean("hasRestarted");

    DynappDataStore.syncItem(activity, this, fragmentGroup);
    DynappDataStore.syncItem(activity, this, rootGroup);
    DynappDataStore.syncItem(activity, this, notificationGroup);
    DynappDataStore.syncKeyValue(activity, rootGroup, "root.json");
    DynappDataStore.syncKeyValue(activity, notificationGroup, "dynapp-notification.json");

    // Restore action from intent the first time it's created
    if (getRootAction() == null) {
      loadRootAction(intent);
    }

    // Flags are read only after the root is settled. With no root or no extras they keep false and
    // null.
    loadFlagsFromRoot();
  }

  /**
   * Loads all flags from the extras of the root action.
   */
  private void loadFlagsFromRoot() {
    Action root = getRootAction();
    if (root != null) {
      Bundle extra = root.getExtra();
      if (extra != null) {
        isRoot = extra.getBoolean("isRoot", false);
        splash = extra.getString("splash");
        shakeEnabled = extra.getBoolean("isShakeAction", false);
      }
    }
  }

  /**
   * Loads an Action from either local storage or the intent extras
   *
   * @param intent received intent from the Application
   */
  private void loadRootAction(Intent intent) {
    // Precedence is the intent extras first, then root.json through BootstrapTask.
    Bundle extras = intent.getExtras();
    restoreAction(extras);

    // If intent contains no action, try loading root.json
    if (getRootAction() == null) {
      try {
        Action root = BootstrapTask.loadRootAction(activity);
        viewModel.setPage(root);
      } catch (JSONException e) {
        Log.e(TAG, "Couldn't get root action from JSON", e);
      } catch (IOException e) {
        Log.e(TAG, "Couldn't get root action", e);
      }
    }
  }

  /**
   * Restores an Action to the {@code ViewModel}, if it contains Action info
   */
  private void restoreAction(Bundle extras) {
    // The order is a parcelled fullAction first, then a handover id looked up in ActionRegistry,
    // then an action name with its parameter and content. A null bundle or an empty name leaves
    // the page unchanged.
    if (extras != null) {
      // Get the action, first try to get an Action in the intent
      Action action = extras.getParcelable("fullAction");

      // If that returns null, check for a handover action, then an action name and parameter
      if (action == null) {
        // Load the handed over action from the registry
        String handoverActionId = extras.getString("handoverAction");
        action = ActionRegistry.removeAction(handoverActionId);
        // Restart if the handed over action couldn't be found
        if (handoverActionId != null && action == null) {
          // This returns without setting a page, so loadRootAction then falls back to root.json.
          RestartActionHandler.restartApp(activity);
          return;
        }

        // Build action from intent fields
        if (action == null) {
          String name = extras.getString("action");
          if (!TextUtils.isEmpty(name)) {
            action = new Action.Builder()
                .setAction(name)
                .setParameter(extras.getString("parameter"))
                .setContent(extras.getString("content"))
                .build(activity);
          }
          if (action == null) return;
        }
      }
      viewModel.setPage(action);
    }
  }

  /**
   * Updates the currently loaded action with new information
   *
   * @param action to overwrite current action
   */
  public void updateAction(Action action) {
    // Keep the extras of the current action on the updated action.
    Action oldAction = getRootAction();

    // Extras come from the current action, so isRoot, splash and the shake flag survive the
    // update.
    Action newAction = new Action.Builder()
        .copyFrom(action)
        .setExtra(oldAction.getExtra())
        .build(activity);
    Intent intent = activity.getIntent();

    // Only one of the two keys is kept, because restoreAction tries fullAction first and would
    // otherwise pick up a stale copy. A large action is not placed in the intent. When the intent
    // is read again, restoreAction looks up this registered id in ActionRegistry and restarts the app
    // if nothing is registered under it.
    if (newAction.isLarge()) {
      intent.removeExtra("fullAction");
      intent.putExtra("handoverAction", ActionRegistry.register(newAction));
    } else {
      intent.removeExtra("handoverAction");
      intent.putExtra("fullAction", newAction);
    }
    // The intent is stored back so that later getIntent calls return the updated extras.
    activity.setIntent(intent);
    viewModel.setPage(newAction);
    // This must follow setPage, because reloadJson reads the configuration from the new root
    // action.
    reloadJson();
  }

  /**
   * Used to stop listening to notifications from DynappDataStore
   */
  public void releaseGroups() {
    DynappDataStore.syncKey(activity, fragmentGroup);
    DynappDataStore.syncKey(activity, rootGroup);
    DynappDataStore.syncKey(activity, notificationGroup);
  }

  public static Fragment findFragment(FragmentActivity activity, String tag) {
    return !TextUtils.isEmpty(tag) ?
        activity.getSupportFragmentManager().findFragmentByTag(tag) : null;
  }

  /**
   * Retrieves a {@code String} from a Bundle with the given key.
   * If it doesn't exist or the Bundle doesn't exist, a new {@code String}
   * is generated randomly with a UUID.
   *
   * @param key    the name of the desired String from the Bundle
   * @param bundle the Bundle to search in
   * @return the String in the bundle if it exists, a random value otherwise
   */
  public static String getTagOrRandom(String key, Bundle bundle) {
    // A null bundle and a missing key both yield a new UUID, as on first creation.
    String tag = bundle != null ?
        bundle.getString(key) : UUID.randomUUID().toString();

    return tag != null ? tag : UUID.randomUUID().toString();
  }


  /**
   * Saves state to a Bundle, for restoring between instances.
   * Also saves the fragment tags.
   *
   * @param bundle location to save state
   */
  public void saveState(Bundle bundle) {
    // hasRestarted is always written as true, so any restore from this bundle reports a restart.
    bundle.putBoolean("hasRestarted", true);
    bundle.putString("fragmentTag", fragmentTag);
    bundle.putString("detailTag", detailTag);
    bundle.putString("drawerTag", drawerTag);
  }

  public String getFragmentTag() {
    return fragmentTag;
  }

  public String getDetailTag() {
    return detailTag;
  }

  public String getDrawerTag() {
    return drawerTag;
  }

  public boolean hasRestarted() {
    return this.hasRestarted;
  }

  /**
   * Registers the activity with {@code DynappApplication}.
   */
  public void registerActivity() {
    Application app = activity.getApplication();
    if (app instanceof DynappApplication) {
      ((DynappApplication) app).setForegroundActivity(activity);
    }
  }

  /**
   * Unregisters the activity from {@code DynappApplication}.
   */
  public void unregisterActivity() {
    Application app = activity.getApplication();
    if (app instanceof DynappApplication) {
      ((DynappApplication) app).clearForegroundActivity(activity);
    }
  }

  /**
   * Reloads the local {@code JSONObject} configuration of the root Action from the data store.
   * <p>
   * Always reloads, so ensure it's necessary before calling this method.
   */
  public void reloadJson() {
    // Requires a loaded root action. The configuration is read through the fragment group's store.
    DynappDataStore store = new DynappDataStore(activity, fragmentGroup);
    rootJson = getRootAction().getConfiguration(store);
  }

  /* Called from ThemeUpdateListener */
  @Override
  public void onThemeUpdated(String group) {
    if (listener == null) {
      Log.d(TAG, "Ignoring group change as no listener is set");
      return;
    }

    // The configuration is reloaded before onRegistered, so the listener reads the fresh value
    // from getRootJson. Groups other than these three are ignored.
    if (fragmentGroup.equals(group)) {
      reloadJson();
      listener.onRegistered();
    } else if (rootGroup.equals(group)) {
      listener.onUnregistered();
    } else if (notificationGroup.equals(group)) {
      listener.onRefresh();
    }
  }

  /**
   * Get the ID for the DynappDataStore holding the root action.
   *
   * @return the group id of the root action group
   */
  public String getRootGroup() {
    return rootGroup;
  }

  /**
   * Gets the root {@code Action} from the {@code ViewModel}.
   *
   * @return the current root action
   */
  public Action getRootAction() {
    return viewModel.getPage();
  }

  /**
   * Whether the root action's extras mark this activity as the root.
   */
  public boolean isRoot() {
    return isRoot;
  }

  /**
   * Gets the splash name stored in the root action's extras.
   *
   * @return the name of the splash image to display
   */
  public String getSplash() {
    return splash;
  }

  public boolean isShakeAction() {
    return shakeEnabled;
  }

  /**
   * Retrieves the saved {@code JSONObject} in this class, reloading it if it doesn't exist.
   *
   * @return the configuration of the root action
   */
  public JSONObject getRootJson() {
    if (rootJson == null) reloadJson();
    return rootJson;
  }

  /**
   * Get the root JSON's parentview, if it exists.
   *
   * @return parentview string, or null if root json doesn't contain parentview
   */
  public String getParentView() {
    // optString with a null fallback returns null when the key is missing.
    return getRootJson() != null ? getRootJson().optString("parentview", null) : null;
  }

  /**
   * Registers a connectivity receiver to watch for connectivity changes.
   */
  public void registerConnectivity() {
    // Each delegate has one receiver, which is reused on later registrations.
    if (connectivityReceiver == null) {
      connectivityReceiver = new ConnectivityReceiver();
    }

    IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    activity.registerReceiver(connectivityReceiver, netFilter);
  }

  /**
   * Unregisters the connectivity receiver.
   */
  public void unregisterConnectivity() {
    // Does nothing if registerConnectivity was never called. The receiver is kept for reuse.
    if (connectivityReceiver != null) {
      activity.unregisterReceiver(connectivityReceiver);
    }
  }

  /**
   * Sets the action bar title according to current settings.
   */
  public void updateBanner() {
    // The root activity always shows an empty title, and so does an activity without a root
    // action.
    ViewUtils.setActionBarTitle(
        activity,
        ThemeManager.getTheme(activity.getApplicationContext()),
        !isRoot() && getRootAction() != null ? getRootAction().getTitle() : ""
    );
  }

  /**
   * Applies orientation from the root configuration.
   */
  public void applyOrientation() {
    // Only the cached configuration is used, so nothing happens until getRootJson or reloadJson
    // has filled it, or when the key is absent. Landscape follows the sensor between both
    // landscape directions, and any unknown value resets the orientation to unspecified.
    if (rootJson != null && rootJson.has("orientation")) {
      String orientation = rootJson.optString("orientation");
      if ("landscape".equals(orientation)) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      } else if ("portrait".equals(orientation)) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    }
  }

  /**
   * Receives changes to the data store groups of this delegate.
   */
  public interface Listener {
    /**
     * Called when the fragment group has changed, after the configuration was reloaded.
     */
    void onRegistered();

    /**
     * Called when the root group has changed.
     */
    void onUnregistered();

    /**
     * Called when the notification group has changed.
     */
    void onRefresh();
  }
}
