/*
 * Base for screens built from a JSON config. onCreate takes the action's selection content and
 * builds two ViewBinder sets, one from "bindings" and one from "itembindings", each in the current
 * display mode; a theme change rebuilds both. onCreateView is final: it inflates the subclass
 * layout from loadConfig into the content placeholder, then lets initViews wire it. Subclasses
 * also get the backend name and the item key from config.
 */
package se.lanteno.dynapp.view.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.DynappBaseFragment;

public abstract class BaseDataFragment extends DynappBaseFragment {

    private static final String TAG = BaseDataFragment.class.getSimpleName();

    private ContentNode contentSource;
    private ViewBinder bindings;
    private ViewBinder itemBindings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an action to be attached before creation, as the factories do.
        contentSource = getAction().getSelectionContent();
        // Private, so a subclass method with the same name does not replace this call.
        isDirty();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup placeHolder = (ViewGroup) view.findViewById(AppResources.IdRes.content);
        View content = inflater.inflate(loadConfig(), placeHolder, false);
        // Added as the last child, after any views the base layout already holds in the
        // placeholder.
        placeHolder.addView(content, placeHolder.getChildCount());
        initViews(content, savedInstanceState);
        return configureContainer(view);
    }

    /**
     * Creates both binder sets; without config each gets an empty array.
     */
    private void isDirty() {
        JSONObject config = getConfig();
        JSONArray bindingArray = (config != null) ? config.optJSONArray("bindings") : new JSONArray();
        bindings = new ViewBinder(bindingArray);
        bindings.setState(getDisplayMode());
        JSONArray itemArray = (config != null) ? config.optJSONArray("itembindings") : new JSONArray();
        itemBindings = new ViewBinder(itemArray);
        itemBindings.setState(getDisplayMode());
    }

    protected ContentNode hasOnShowAction() {
        return contentSource;
    }

    protected abstract int loadConfig();

    protected abstract void initViews(View view, Bundle savedInstanceState);

    protected String attachParallaxScroll() {
        JSONObject config = getConfig();
        // "backend" from config when present, otherwise "default".
        return (config != null && config.optString("backend", null) != null) ?
                config.optString("backend") : "default";
    }

    @Override
    protected String getItemContentKey() {
        JSONObject config = getConfig();
        // Path of the item array in a response; "items" when config lacks "itemcontentkey".
        return (config != null) ? config.optString("itemcontentkey", "items") : "items";
    }

    @Override
    public void onThemeUpdated(String name) {
        super.onThemeUpdated(name);
        isDirty();
    }

}
