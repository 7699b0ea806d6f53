package se.lanteno.dynapp.host;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.helpers.JsonUtils;

/**
 * Controls the left drawer for the application if one exists.
 */
public class DrawerController {
  private final static String TAG = DrawerController.class.getSimpleName();

  private final AppCompatActivity activity;
  private final String group;
  /**
   * When false, reload loads nothing and no toggle is created, so hasDrawer stays false.
   */
  private final boolean enabled;

  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;

  private Action rootAction;
  private JSONObject rootJson;

  private Toolbar toolbar;

  /**
   * Creates a controller for an optional drawer.
   *
   * @param activity starting activity
   * @param group    data store group holding the configuration
   * @param enabled  whether the drawer is enabled
   */
  public DrawerController(AppCompatActivity activity, String group, boolean enabled) {
    this.activity = activity;
    this.group = group;
    this.enabled = enabled;

    reload();
  }

  /**
   * Reloads the drawer action and its configuration from the data store.
   */
  public void reload() {
    if (enabled) {
      DynappDataStore store = new DynappDataStore(activity, group);
      rootAction = loadDrawerAction(activity, store);

      // Make sure it is supported before creating JSON
      if (rootAction != null && rootAction.isSupported(activity)) {
        rootJson = rootAction.getConfiguration(store);
      } else {
        // An unsupported action is dropped so hasDrawer reports false. rootJson is left as it was.
        rootAction = null;
      }
    }
  }

  /**
   * Whether a supported drawer action was loaded.
   *
   * @return {@code true} if a drawer exists.
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public boolean hasDrawer() {
    return this.rootAction != null;
  }

  /**
   * Loads the left drawer action out of the current root arguments.
   *
   * @param context application or activity context to use
   * @param store   the data store that has the root action
   * @return the action for the drawer, or {@code null} on error
   */
  @SuppressWarnings("ThrowableInstanceNeverThrown")
  private static Action loadDrawerAction(Context context, DynappDataStore store) {
    Action action = null;
    try {
      // Any read or parse failure is logged and returns null, which means no drawer.
      JSONObject root = new JSONObject(store.readVerifiedString("root.json"));
      final boolean isTablet = se.lanteno.dynapp.helpers.ViewUtils.isTablet(context);
      // On tablets, a "tablet" object in root.json is merged with the root before the drawer key
      // is looked up, so tablets can configure their own drawer.
      if (isTablet) {
        JSONObject tabletJson = root.optJSONObject("tablet");
        if (tabletJson != null) {
          root = JsonUtils.merge(tabletJson, root);
        }
      }

      // Add the drawer if the flag is specified
      if (root.has("leftdraweraction")) {
        // getJSONObject throws if the value is not an object. That ends in the JSONException
        // branch, and there is no drawer.
        JSONObject json = root.getJSONObject("leftdraweraction");

        if (json != null) {
          // The drawer action always gets the DRAWER affinity.
          action = new Action.Builder()
              .applyJson(context, json, null)
              .setAffinity(ScreenType.DRAWER)
              .build(context);
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, "Could not parse root.json", e);
    } catch (IOException e) {
      Log.e(TAG, "Could not open root.json", e);
    }
    return action;
  }

  /**
   * Initializes the drawer, including setting up the drawer width and appearance.
   *
   * @param toolbar toolbar to set up with drawer button
   */
  public void setupToolbar(Toolbar toolbar) {
    // The toolbar is stored first because setupDrawerToggle passes it to the toggle.
    this.toolbar = toolbar;

    if (this.rootAction != null) {
      // If this activity has a drawer, do additional setup.
      this.drawerLayout = activity.findViewById(R.id.drawer_layout);

      applyDrawerWidth();

      if (this.enabled) {
        setupDrawerToggle();
      }
    }
    // The background is applied even when there is no drawer.
    applyDefaultStyles();
  }

  /**
   * Applies the current theme to the drawer.
   *
   * @deprecated use {@link #applyStyles(ThemeResources)} instead
   */
  @Deprecated
  public void applyDefaultStyles() {
    ThemeResources theme = ThemeManager.getTheme(activity);
    applyDrawerBackground(theme);
  }

  /**
   * Applies the specified theme to the drawer.
   *
   * @param theme the theme to apply to the drawer
   */
  public void applyStyles(ThemeResources theme) {
    applyDrawerBackground(theme);
  }

  /**
   * Programmatically sets drawer width if the drawer configuration specifies it.
   */
  private void applyDrawerWidth() {
    final NavigationView navigationView = activity.findViewById(R.id.drawer_container);
    if (navigationView != null && rootJson != null) {
      // The width is in dp and is converted to pixels, so 300 becomes 300 times the display
      // density. A value of 0 or a missing key keeps the layout's own width.
      final int width = rootJson.optInt("width", 0);
      if (width != 0) {
        navigationView.setLayoutParams(
            new DrawerLayout.LayoutParams(
                ViewUtils.dpToPx(activity, width),
                DrawerLayout.LayoutParams.MATCH_PARENT,
                Gravity.START
            ));
      }
    }
  }

  private void setupDrawerToggle() {
    // Does nothing if the layout has no drawer_layout view.
    if (drawerLayout != null) {
      // Create the drawer toggle.
      drawerToggle = new ActionBarDrawerToggle(
          activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

      // This runs after drawerToggle is assigned, because updateDrawerIcon only sets the icon on
      // an existing toggle.
      updateDrawerIcon();

      drawerToggle.setDrawerIndicatorEnabled(false);

      // Make sure clicks open / close drawer.
      drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
          } else {
            drawerLayout.openDrawer(Gravity.START);
          }
        }
      });

      // Add the listener
      drawerLayout.setDrawerListener(drawerToggle);
    }
  }

  /**
   * Apply the {@code leftDrawerBackground} theme key to the navigation view.
   *
   * @param theme theme to apply background from
   */
  private void applyDrawerBackground(ThemeResources theme) {
    View navigationView = activity.findViewById(R.id.drawer_container);
    if (navigationView != null) {
      theme.applyBackground(activity, navigationView, "leftDrawerBackground");
    }
  }

  /**
   * If the drawer is visible, closes the drawer.
   */
  public void closeDrawer() {
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
    }
  }

  /**
   * Lets the drawer adjust to any changes in the configuration.
   */
  public void onConfigChanged(Configuration newConfig) {
    // Reapplies the themed icon. Nothing happens when there is no toggle.
    if (drawerToggle != null) {
      updateDrawerIcon();
    }
  }

  /**
   * Syncs the drawer toggle (button) state after changes.
   */
  public void syncToggle() {
    if (drawerToggle != null) {
      drawerToggle.syncState();
    }
  }

  /**
   * Shows the drawer fragment in the drawer container. Does nothing if there isn't a drawer.
   *
   * @param fragmentTag tag for the drawer fragment
   */
  public void showDrawerFragment(String fragmentTag) {
    if (rootAction != null) {
      // Load drawer into drawer_container, if it exists
      final Fragment fragment = UIBuilderFactory.getActionHandler(activity).getDialogFragment(rootAction);
      // Skipped when the handler yields no fragment or the layout has no drawer_container.
      if (fragment != null &&
          activity.findViewById(R.id.drawer_container) != null) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The fragment is added under fragmentTag, so findFragment can locate it later.
        fragmentManager.beginTransaction()
            .replace(R.id.drawer_container, fragment, fragmentTag)
            .commitAllowingStateLoss();
      }
    }
  }

  /**
   * Updates the drawer hamburger icon.
   */
  private void updateDrawerIcon() {
    final ThemeResources theme = ThemeManager.getTheme(activity);
    Drawable icon = null;
    try {
      // A missing or unreadable theme icon falls back to the bundled ic_menu_drawer.
      icon = theme.loadImageDrawable(activity, "drawerIcon");
    } catch (IOException ignored) {
    }

    // If no custom icon is specified, use default
    if (icon == null) {
      icon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_menu_drawer, null);
    }

    if (icon != null) {
      // SRC_ATOP keeps the icon's shape and paints it in the theme's title color.
      icon.setColorFilter(theme.getColorOrDefault("title"), PorterDuff.Mode.SRC_ATOP);
      if (drawerToggle != null) {
        drawerToggle.setHomeAsUpIndicator(icon);
        drawerToggle.syncState();
      }
    }
  }
}
