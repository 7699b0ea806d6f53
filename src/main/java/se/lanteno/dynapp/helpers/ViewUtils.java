/*
 * Layout and view helpers: a pressed-state selector background from theme resources, tablet
 * detection from a resource flag and the smallest screen width, content sizes for the two-pane
 * tablet layout with its 320dp left pane, and wrapping list adapters in appearance animations.
 * Smaller helpers cover dialogs, menu icons, padding and layout listeners. Display size, unit
 * conversion and setting backgrounds go through se.lanteno.dynapp.ViewUtils, a different class
 * with the same simple name.
 */
package se.lanteno.dynapp.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filterable;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;

public class ViewUtils {

    public static final String TAG = ViewUtils.class.getSimpleName();

    /**
     * The theme's "selectable" drawable, when present, shows only while the view is pressed and
     * enabled; in every other state the plain color shows.
     */
    public static void setSelectorBackground(Context context, ThemeResources theme, View view, int color) {
        ColorDrawable background = new ColorDrawable(color);
        StateListDrawable d = new StateListDrawable();

        Drawable selector = theme.getBackgroundDrawable(context, "selectable");
        // StateListDrawable picks the first state that matches, so the pressed state must be added
        // before WILD_CARD, which matches everything.
        if (selector != null) {
            d.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, selector);
        }
        d.addState(StateSet.WILD_CARD, background);

        se.lanteno.dynapp.ViewUtils.setBackgroundCompat(view, d);
    }

    /**
     * Smallest screen width in dp
     */
    public static int getSmallestScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static boolean isTablet(Context context) {
        boolean supportTablet = context.getResources().getBoolean(R.bool.supportTabletUI);
        // Tablet UI needs a smallest width of at least 640dp (320dp * 2)
        return supportTablet && getSmallestScreenWidthDp(context) >= 640;
    }

    /**
     * Returns whether activity should be run in tablet layout
     */
    public static boolean isTabletMode(Activity activity, ScreenType type) {
        // A null screen type falls back to the device check; FULLSCREEN is never tablet mode, and
        // any other type follows isTablet.
        if (type == null) {
            return isTablet(activity);
        }
        return !type.equals(ScreenType.FULLSCREEN) && isTablet(activity);
    }

    /*
     * Size of the content beside the 320dp left pane
     */
    public static Point getContentSize(Context context) {
        // Converts the display width to dp, subtracts the 320dp left pane, converts back to pixels
        // and removes one more pixel; a 1280dp-wide display gives the pixel width of 960dp minus
        // 1, paired with the full display height.
        Point display = se.lanteno.dynapp.ViewUtils.getDisplaySize(context);
        int leftWidth = 320;
        int screenWidth = se.lanteno.dynapp.ViewUtils.toDp(context.getResources(), display.x);
        int webWidth = se.lanteno.dynapp.ViewUtils.dpToPx(context, screenWidth - leftWidth);
        webWidth = webWidth - 1;
        return new Point(webWidth, display.y);
    }

    public static Point getActivityContentSize(Activity activity) {
        Point contentSize;
        // On tablets the result is the left pane's size (320dp in pixels minus one, at full
        // display height); elsewhere it is the whole display.
        if (isTablet(activity)) {
            Point display = se.lanteno.dynapp.ViewUtils.getDisplaySize(activity);
            int leftWidth = se.lanteno.dynapp.ViewUtils.dpToPx(activity, 320);
            contentSize = new Point(leftWidth -1, display.y);
        } else {
            contentSize = se.lanteno.dynapp.ViewUtils.getDisplaySize(activity);
        }
        return contentSize;
    }

    /**
     * An empty or null animType returns the adapter unchanged. "alpha", "scale", "bottom", "left"
     * and "right" wrap it in the matching appearance adapter bound to listView, and any other
     * value logs a warning and returns the original adapter.
     */
    public static BaseAdapter withAnimation(BaseAdapter adapter, String animType, AbsListView listView) {
        if (!TextUtils.isEmpty(animType)) {
            if (adapter instanceof Filterable) {
                ((Filterable) adapter).getFilter();
            }
            com.nhaarman.listviewanimations.appearance.AnimationAdapter animAdapter = null;
            if ("alpha".equals(animType)) {
                animAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(adapter);
            }
            if ("scale".equals(animType)) {
                animAdapter = new com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter(adapter);
            }
            if ("bottom".equals(animType)) {
                animAdapter = new com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter(adapter);
            }
            if ("left".equals(animType)) {
                animAdapter = new com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter(adapter);
            }
            if ("right".equals(animType)) {
                animAdapter = new com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter(adapter);
            }
            if (animAdapter == null) {
                Log.w(TAG, "Failed to add animation for: " + animType);
                return adapter;
            }
            animAdapter.setAbsListView(listView);
            return animAdapter;
        }
        return adapter;
    }

    public static void removeLayoutListener(ViewTreeObserver observer,
                                            ViewTreeObserver.OnGlobalLayoutListener listener) {
        // A null observer or listener only logs a warning instead of throwing.
        if (observer == null || listener == null) {
            // Nothing to remove
            Log.w(TAG, "Can not remove " + listener + " from " + observer);
            return;
        }
        // removeOnGlobalLayoutListener requires API level 16.
        observer.removeOnGlobalLayoutListener(listener);
    }

    public static void showDialog(FragmentActivity activity, DialogFragment dialog) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Remove previous dialog
        Fragment prevDialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Removing any fragment tagged "dialog" in the same transaction keeps at most one such
        // dialog; show then adds the new one under that tag and commits the transaction.
        if (prevDialog != null) {
            transaction.remove(prevDialog);
        }
        dialog.show(transaction, "dialog");
        Log.d(TAG, "Presenting dialog");
    }

    /**
     * Tints the item's icon with the theme's "title" color; a null theme or item does nothing.
     */
    public static void tintMenuItem(ThemeResources theme, MenuItem item) {
        if (theme == null || item == null) {
            return;
        }
        MenuItemCompat.setIconTintList(item, ColorStateList.valueOf(theme.getColorOrDefault("title")));
    }

    /**
     * Offsets add to the current padding, so calling twice with top 8 adds 16 in total;
     * requestLayout makes the new padding take part in measurement.
     */
    public static void addPadding(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            view.setPadding(
                    view.getPaddingLeft() + left,
                    view.getPaddingTop() + top,
                    view.getPaddingRight() + right,
                    view.getPaddingBottom() + bottom
            );
            view.invalidate();
            view.requestLayout();
        }
    }

    public static void addPaddingTop(View view, int top) {
        addPadding(view, 0, top, 0, 0);
    }
}
