/*
 * Styles an activity's status bar, navigation bar and app bar. setupStatusBar lets content draw
 * under a transparent status bar and sizes an overlay view to the top inset. applyConfig shows or
 * hides the action bar and sets the app bar's elevation from a view config. applyTheme colours the
 * app bar, toolbar icons, overlay and navigation bar, then applies the light-bar flags these steps
 * return. The overlay, app bar and toolbar are looked up lazily and cached in fields.
 */
package se.lanteno.dynapp.host;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionBarStyle;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.SystemUiInsets;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.helpers.ColorUtils;

public class StatusBarStyler {

    private final AppCompatActivity activity;
    /**
     * These cached views are null until first looked up, and the lookup is repeated only while
     * they are still null.
     */
    private View statusBarOverlay;
    private Toolbar toolbar;
    private LinearLayout appBar;

    public StatusBarStyler(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Has an effect only from Lollipop on; earlier versions keep their default status bar.
     */
    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Layout-fullscreen and stable flags let content extend beneath the status bar, so the
            // overlay view provides the visible status bar background.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x00000000);
            // This local variable shadows the field, which stays unset here;
            // ensureStatusBarOverlay fills the field later.
            final View statusBarOverlay = activity.findViewById(AppResources.IdRes.status_bar_overlay);
            // Each time insets are dispatched, the listener stores the new top inset and resizes
            // the overlay to match.
            ViewCompat.setOnApplyWindowInsetsListener(statusBarOverlay, new OnApplyWindowInsetsListener() {
                @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    SystemUiInsets.updateTopInset(activity, insets.getSystemWindowInsetTop());
                    ViewGroup.LayoutParams layoutParams = statusBarOverlay.getLayoutParams();
                    layoutParams.height = SystemUiInsets.getTopInset();
                    statusBarOverlay.setLayoutParams(layoutParams);
                    return insets;
                }
            });
            // Applies the last known top inset right away, so the overlay has a height before any
            // insets arrive.
            ViewGroup.LayoutParams layoutParams = statusBarOverlay.getLayoutParams();
            layoutParams.height = SystemUiInsets.getTopInset();
            statusBarOverlay.setLayoutParams(layoutParams);
        }
    }

    /**
     * Either "hideactionbar" or a HIDDEN style hides the action bar. show() and hide() are called
     * only when the current state differs.
     */
    public void applyConfig(JSONObject viewConfig) {
        boolean actionbarHidden = false;
        if (viewConfig != null) {
            actionbarHidden = viewConfig.optBoolean("hideactionbar", false);
        }

        ActionBarStyle actionBarStyle = ActionBarStyle.fromJson(viewConfig);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            if (actionbarHidden || actionBarStyle == ActionBarStyle.HIDDEN) {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            } else {
                if (!actionBar.isShowing()) {
                    actionBar.show();
                }
            }
        }

        // Only the default action bar style gives the app bar an elevation.
        ensureAppBar();
        if (appBar != null) {
            float elevation = 0.0f;
            if (actionBarStyle == ActionBarStyle.DEFAULT) {
                elevation = ViewUtils.dpToPx(activity, 4);
            }
            ViewCompat.setElevation(appBar, elevation);
        }
    }

    /**
     * The app bar and status bar colours depend on whether the action bar is showing, so they
     * follow whatever visibility was set before this call.
     */
    public void applyTheme(ThemeResources theme) {
        tintAppBar(theme);
        int statusBarColor = tintStatusBar(theme);
        int navigationBarColor = tintNavigationBar(theme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setSystemUiVisibility replaces the whole flag set, so the layout flags from
            // setupStatusBar are passed again here. Without them the fullscreen layout would be
            // undone.
            activity.getWindow().getDecorView().setSystemUiVisibility(statusBarColor | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | navigationBarColor);
        }
    }

    private void tintAppBar(ThemeResources theme) {
        int tint = theme.getColorOrDefault("tint");
        ensureAppBar();
        if (appBar != null) {
            // With the action bar hidden, the app bar is made transparent so the content beneath
            // it shows through.
            if (activity.getSupportActionBar().isShowing()) {
                appBar.setBackgroundColor(tint);
            } else {
                appBar.setBackgroundColor(0x00000000);
            }
        }
        {
            int color = theme.getColorOrDefault("title");
            ensureToolbar();
            if (toolbar != null) {
                {
                    Drawable drawable = toolbar.getNavigationIcon();
                    if (drawable != null) {
                        // SRC_ATOP keeps the icon's shape and replaces its colours with the
                        // theme's title colour.
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
                {
                    Drawable drawable = toolbar.getOverflowIcon();
                    if (drawable != null) {
                        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
    }



    /**
     * Returns the light-status-bar flag or 0. The overlay colour is the theme's statusBarColor if
     * present; otherwise it is the tint darkened by 10%.
     */
    private int tintStatusBar(ThemeResources theme) {
        int statusBarColor = 0;
        int tint = theme.getColorOrDefault("tint");
        int statusBarOverlayColor; {
            if (theme.hasColor("statusBarColor")) {
                statusBarOverlayColor = theme.getColorOrDefault("statusBarColor");
            } else {
                statusBarOverlayColor = ColorUtils.darken(tint, 0.1f);
            }
        }
        ensureStatusBarOverlay();
        if (statusBarOverlay != null) {
            // From M on, when the overlay colour is actually shown, a light colour asks for dark
            // status bar icons instead of changing the colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    (activity.getSupportActionBar().isShowing() || theme.hasColor("statusBarColor"))) {
                if (ColorUtils.isLight(statusBarOverlayColor)) {
                    statusBarColor |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            } else if (!theme.hasColor("statusBarColor")) {
                while (ColorUtils.isLight(statusBarOverlayColor)) {
                    statusBarOverlayColor = ColorUtils.darken(statusBarOverlayColor, 0.05f);
                }
            }
            // The computed colour is used only when the action bar is showing or the theme sets
            // statusBarColor.
            if (activity.getSupportActionBar().isShowing() || theme.hasColor("statusBarColor")) {
                statusBarOverlay.setBackgroundColor(statusBarOverlayColor);
            } else {
                statusBarOverlay.setBackgroundColor(Color.parseColor("#40000000")); // Dark transparent.
            }
        }
        return statusBarColor;
    }

    /**
     * Defaults to opaque black. On O and later a light color returns the flag for dark navigation
     * icons; on earlier versions a light color is darkened in 5% steps until it is no longer light.
     */
    private int tintNavigationBar(ThemeResources theme) {
        int color = theme.getColor("softwareNavigationBackground", 0xFF000000);
        // Stays 0 below O, so no navigation flag is added to the visibility flags on those
        // versions.
        int navigationColor = 0x00000000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ColorUtils.isLight(color)) {
                    navigationColor = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
            } else {
                while (ColorUtils.isLight(color)) {
                    color = ColorUtils.darken(color, 0.05f);
                }
            }
            activity.getWindow().setNavigationBarColor(color);
        }
        return navigationColor;
    }

    /**
     * findViewById gives null when the layout has no such view; callers check for null.
     */
    private void ensureStatusBarOverlay() {
        if (statusBarOverlay == null) {
            statusBarOverlay = activity.findViewById(AppResources.IdRes.status_bar_overlay);
        }
    }

    private void ensureAppBar() {
        if (appBar == null) {
            appBar = (LinearLayout) activity.findViewById(AppResources.IdRes.app_bar);
        }
    }

    private void ensureToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) activity.findViewById(AppResources.IdRes.toolbar);
        }
    }
}
