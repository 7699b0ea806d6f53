/*
 * Shows an input form in two field groups, a scrolling RecyclerView list and a fixed bottom
 * layout, which share one listener registry. Values are restored from instance state on resume, or
 * from preferences under the "persistvalues" key when config has no "persistaction". On pause,
 * either the persist action runs with the merged form state if values changed or validation is
 * pending, or the values are written to preferences. A refresh callback for the persisted key
 * clears both groups, and a local STOP broadcast pauses their fields while the screen is resumed.
 */
package se.lanteno.dynapp.view.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.form.FieldListenerRegistry;
import se.lanteno.dynapp.view.form.FormFieldManager;
import se.lanteno.dynapp.view.form.FormLayoutBuilder;
import se.lanteno.dynapp.view.form.FormPreferences;
import se.lanteno.dynapp.view.form.FormRecyclerAdapter;
import se.lanteno.dynapp.view.form.FormRefreshReceiver;
import se.lanteno.dynapp.view.form.FormStateful;

public class InputFormFragment extends BaseDataFragment implements FormStateful, FormRefreshReceiver.RefreshCallback {

    private static final String TAG = InputFormFragment.class.getSimpleName();

    /**
     * Receiving this action calls pauseFields on both groups. The receiver is registered in onResume()
     * and unregistered in onPause().
     */
    public static final String STOP_ACTION = InputFormFragment.class.getName() + ".STOP";

    private RecyclerView scrollContainer;

    private LinearLayout bottomContainer;

    /**
     * The two groups get the same display mode, this fragment as state owner and one shared
     * registry.
     */
    private FormFieldManager valuesFormController;
    private FormFieldManager bottomFormController;
    /**
     * Preference key for stored values; null whenever config has a "persistaction".
     */
    private String persistValuesKey;
    private FormRefreshReceiver persistor;
    /**
     * JSON of all values from saved instance state; applied in onResume once.
     */
    private String formState;
    /**
     * JSON of all values taken on each resume, compared on pause to detect edits.
     */
    private String initialState;

    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            valuesFormController.pauseFields();
            bottomFormController.pauseFields();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "persistaction" and "persistvalues" exclude each other: with an action set, the
        // preference key is ignored.
        persistValuesKey = (getConfig() != null && !getConfig().has("persistaction")) ? getConfig().optString("persistvalues", null) : null;
        if (persistValuesKey != null) {
            persistor = FormRefreshReceiver.create(getActivity().getApplicationContext(), persistValuesKey);
            persistor.setCallback(this);
        }

        if (savedInstanceState != null) {
            formState = savedInstanceState.getString("formState");
        }

        FieldListenerRegistry registry = new FieldListenerRegistry();
        // The "b64encode" flag, true when absent, is passed to setEnabled of both groups.
        boolean b64encode = (getConfig() != null) ? getConfig().optBoolean("b64encode", true) : true;
        valuesFormController = new FormFieldManager(getDisplayMode(), this, registry);
        bottomFormController = new FormFieldManager(getDisplayMode(), this, registry);
        valuesFormController.setEnabled(b64encode);
        bottomFormController.setEnabled(b64encode);
    }

    @Override
    protected int loadConfig() {
        return AppResources.LayoutIds.input_form;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        scrollContainer = (RecyclerView) view.findViewById(AppResources.IdRes.scrollContainer);
        applyInset(scrollContainer);
        bottomContainer = (LinearLayout) view.findViewById(AppResources.IdRes.bottomContainer);
        JSONObject config = getConfig();
        if (config == null) {
            Log.w(TAG, "No configuration");
        }
        else {
            ContentNode jsonObject = getContentList();
            // Both groups are initialized with their field definitions before stored values are
            // applied and before the views are built from the same arrays.
            valuesFormController.initialize(getContext(), config.optJSONArray("scrollfield"), jsonObject);
            bottomFormController.initialize(getContext(), config.optJSONArray("bottomfield"), jsonObject);


            if (persistValuesKey != null) {
                // Registered here and unregistered in onDestroyView, so refresh callbacks arrive
                // only while the view exists.
                persistor.register();
                parseContent(FormPreferences.loadValue(getActivity(), persistValuesKey));
            }

            setupScrollFields(config.optJSONArray("scrollfield"), jsonObject);
            FormLayoutBuilder.populate(bottomContainer, bottomFormController, getBindingHelper(), config.optJSONArray("bottomfield"), jsonObject);
        }
    }

    private void setupScrollFields(JSONArray scrollfield, ContentNode jsonObject) {
        // A missing or empty "scrollfield" array hides the list, leaving only the bottom fields.
        if (scrollfield == null || scrollfield.length() == 0) {
            scrollContainer.setVisibility(View.GONE);
            return;
        }
        scrollContainer.setVisibility(View.VISIBLE);
        scrollContainer.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        scrollContainer.setLayoutManager(layoutManager);
        scrollContainer.setAdapter(new FormRecyclerAdapter(getContext(), valuesFormController, getBindingHelper(), scrollfield, jsonObject));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared after use, so later resumes keep the user's edits instead of reapplying saved
        // state.
        if (formState != null) {
            applyStoredValues(formState);
            formState = null;
        }
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetReceiver, new IntentFilter(STOP_ACTION));
        // Snapshot taken after any restore, so restored values do not count as a change on pause.
        initialState = resolveContentUrl().toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves all current values so that a recreated fragment gets them back in onResume.
        outState.putString("formState", resolveContentUrl().toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (persistor != null) {
            persistor.unregister();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs the configured action when there is one; otherwise falls back to the preference
        // store, and with neither nothing is saved.
        if (getConfig() != null && getConfig().has("persistaction")) {
            // The action runs only when the values differ from the snapshot taken in onResume(), compared
            // as JSON strings, or when validation is pending. The merged state is passed as its
            // content.
            if (!TextUtils.equals(resolveContentUrl().toString(), initialState) || updateTitle()) {
                try {
                    ContentNode contentNode = new JsonContent(getStateJson());
                    JSONObject persistaction = getConfig().getJSONObject("persistaction");
                    // The action gets the merged state as its content and the display mode as its
                    // fallback affinity.
                    new Action.Builder()
                            .applyJson(getContext(), persistaction,
                                    contentNode,
                                    true)
                            .setFallbackAffinity(getDisplayMode())
                            .buildAndPerform(getContext());
                } catch (JSONException e) {
                    Log.e(TAG, "Could not resolve persistaction from config: " + getConfig().optJSONObject("persistaction"));
                }
            }
        } else if (persistValuesKey != null) {
            // Stores the selection content merged with the groups' persisted values.
            FormPreferences.saveValue(getActivity(), persistValuesKey, showOnAction());
        }

        // Both groups get initializeFields on every pause, and refreshFields as well when the
        // activity is finishing.
        valuesFormController.initializeFields();
        bottomFormController.initializeFields();

        if (getActivity().isFinishing()) {
            valuesFormController.refreshFields();
            bottomFormController.refreshFields();
        }

        // Pairs with the registration in onResume().
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetReceiver);
    }

    /**
     * Applies one JSON object to both groups; null is ignored and text that is not a JSON object
     * is logged and dropped.
     */
    private void applyStoredValues(String json) {
        if (json != null) {
            try {
                JSONObject stateJson = new JSONObject(json);
                valuesFormController.setValues(stateJson);
                bottomFormController.setValues(stateJson);
            }
            catch (JSONException e){
                Log.e(TAG, "Could not parse values");
            }
        }
    }

    @Override
    public boolean isDirty() {
        // Both groups are asked, and the result is true only when both report dirty.
        boolean scrollFieldValues = valuesFormController.isDirty();
        boolean bottomFieldValues = bottomFormController.isDirty();
        return scrollFieldValues && bottomFieldValues;
    }

    @Override
    public JSONObject getStateJson() {
        // Merges scroll values, then bottom values, then the selection content, in that order.
        JSONObject componentValues = needsHeaderInset();
        JSONObject fields = valuesFormController.getStateJson();
        JSONObject bottom = bottomFormController.getStateJson();
        JSONObject merge = JsonUtils.merge(fields, bottom);
        return JsonUtils.merge(merge, componentValues);
    }

    /**
     * Merged persisted values of both groups, as used for the preference store.
     */
    public JSONObject loadContentProvider() {
        JSONObject fields = valuesFormController.getPersistedValues();
        JSONObject bottom = bottomFormController.getPersistedValues();
        return JsonUtils.merge(fields, bottom);
    }

    /**
     * Merged values of every field in both groups; its string form is the snapshot and the saved
     * state.
     */
    public JSONObject resolveContentUrl() {
        JSONObject fields = valuesFormController.getAllValues();
        JSONObject bottom = bottomFormController.getAllValues();
        return JsonUtils.merge(fields, bottom);
    }


    /**
     * True if either group has a validation still pending.
     */
    public boolean updateTitle() {
        return valuesFormController.hasPendingValidation() || bottomFormController.hasPendingValidation();
    }

    protected void parseContent(String json) {
        applyStoredValues(json);
    }

    /**
     * Returns a JSON string of the selection content merged with the persisted values, which is
     * what onPause writes to preferences.
     */
    public String showOnAction() {
        JSONObject componentValues = needsHeaderInset();
        return JsonUtils.merge(componentValues, loadContentProvider()).toString();
    }

    /**
     * Selection content as JSON; an empty object when there is none or when it cannot be
     * converted.
     */
    public JSONObject needsHeaderInset() {
        JSONObject componentValues;
        try {
            componentValues = (hasOnShowAction() != null) ? hasOnShowAction().toJson() : new JSONObject();
        }
        catch (JSONException e) {
            componentValues = new JSONObject();
        }
        return componentValues;
    }

    @Override
    public void onRefresh(String key) {
        valuesFormController.clearValues();
        bottomFormController.clearValues();
    }

    @Override
    protected void afterInsetChanged() {
        applyInset(scrollContainer);
    }

    public static class Factory implements ScreenProvider {
        @Override
        public android.support.v4.app.Fragment createFragment(Action returnAction) {
            return create(returnAction);
        }

        /**
         * Attaches the return action to a new instance; the screen is shown as the detail side.
         */
        public InputFormFragment create(Action returnAction) {
            return (InputFormFragment) DynappBaseFragment.attachAction(new InputFormFragment(), returnAction);
        }

        @Override
        public ScreenType getScreenType() {
            return ScreenType.DETAIL;
        }
    }
}
