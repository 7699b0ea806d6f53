package se.lanteno.dynapp;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentNode;

/**
 * Builds views and fragments for actions identified by key. The implementation comes from
 * UIBuilderFactory, which falls back to DynappUIBuilder.
 */
public interface ActionHandler {

    /**
     * Creates a view for the given source, described by a style.
     *
     * @param collectionView the parent UI component
     * @return inflated view
     */
    View createView(Context ctx, ViewGroup collectionView, String parentActionKey, int viewResource, ViewBinder viewBinder, ContentNode source, JSONObject style);

    /**
     * This is the same as the styled createView with an added int argument, which is passed on to
     * the implementation.
     */
    View createViewWithExtra(Context ctx, ViewGroup collectionView, String parentActionKey, int viewResource, ViewBinder viewBinder, ContentNode source, JSONObject style, int extra);

    /**
     * Creates a view from a layout resource and maps UI elements with data using a view binder.
     *
     * @deprecated use the styled createView instead.
     * @param viewGroup the parent UI component
     * @return inflated view
     */
    @Deprecated
    View createView(Context ctx, ViewGroup viewGroup, int viewResource, ViewBinder viewBinder, ContentNode source);

    /**
     * @param actionKey the key of the action
     * @return true if the action was handled, false otherwise.
     */
    boolean handleAction(Context ctx, String actionKey);

    ScreenType getAction(String key);

    Set<String> getActionKeys();
    boolean isSupported(Action action);

    @Deprecated
    Fragment createDialogFragment(String title, Serializable list, Serializable config, ScreenType action);
    DialogFragment getFragment(Action action);
    Fragment getDialogFragment(Action action);

    boolean canHandle(Context context, String action);

    int getInt(String key, int defaultValue);
}
