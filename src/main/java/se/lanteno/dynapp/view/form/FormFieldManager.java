/*
 * Holds the field definitions of one form screen as a JSON array and builds a FieldState for each
 * position on first use. It builds them through the factory from FormFieldFactoryLoader and caches
 * each by position. Every bulk operation (set, clear, collect, validate, lifecycle hooks) walks
 * the same array index and reuses the cached states, logging and skipping an entry whose
 * definition cannot be read. Views attach through onFieldAdded, cross-field updates pass through
 * the shared FieldListenerRegistry, and validity and form data come from the parent FormStateful.
 * initialize must run before any state is built, because it supplies the context and the content
 * source.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;

public class FormFieldManager implements FormStateful, FormListener, FormContext {
    private static final String TAG = FormFieldManager.class.getSimpleName();

    private Context context;
    private ContentNode contentSource;
    private final ScreenType host;
    private final FormStateful parent;
    private final FieldListenerRegistry listenerRegistry;

    private boolean enabled = true;
    /**
     * Starts empty, so the loops below do nothing until initialize supplies definitions.
     */
    private JSONArray fieldConfigs;
    /**
     * Keyed by position in fieldConfigs; filled lazily by getFieldState.
     */
    private HashMap<Integer, FieldState> fieldStates = new HashMap<>();
    /**
     * Keyed by position; tracks which view currently shows each state so a reused position can
     * detach the old one.
     */
    private HashMap<Integer, FormField> fieldStateHolders = new HashMap<>();

    public FormFieldManager(final ScreenType host, final FormStateful parent, FieldListenerRegistry listenerRegistry) {
        this.host = host;
        this.parent = parent;
        this.fieldConfigs = new JSONArray();
        this.listenerRegistry = listenerRegistry;
    }

    public void initialize(Context context, JSONArray fieldConfigs, ContentNode contentSource) {
        // A null array becomes an empty one, so the loops never have to check for null.
        this.fieldConfigs = fieldConfigs != null ? fieldConfigs : new JSONArray();
        this.contentSource = contentSource;
        this.context = context;
    }

    /**
     * Builds the state at most once per position and returns the cached one afterwards. A
     * definition without "type" throws JSONException, and nothing is cached for that position.
     */
    private FieldState getFieldState(int position) throws JSONException {
        FieldState fieldState = fieldStates.get(position);
        if (fieldState == null) {
            JSONObject fld = fieldConfigs.getJSONObject(position);

            String type = fld.getString("type");
            Log.d(TAG, "New FieldState created of type " + type);
            FormFieldFactory provider = FormFieldFactoryLoader.getProvider(context);
            // Passes this manager as the FormContext, so a field's state can register and publish
            // values through setState and putState.
            fieldState = provider.createFieldState(type, context, fld, contentSource, this);
            fieldStates.put(position, fieldState);
        }
        return fieldState;
    }

    /**
     * Calling any of these loops also creates the state of every field that has none yet.
     */
    public void initializeFields() {
        for(int i = 0; i < fieldConfigs.length(); i++) {
            try {
                FieldState fieldState = getFieldState(i);
                if (fieldState instanceof Releasable) {
                    ((Releasable) fieldState).release();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    public void pauseFields() {
        for(int i = 0; i < fieldConfigs.length(); i++) {
            try {
                FieldState fieldState = getFieldState(i);
                if (fieldState instanceof Refreshable) {
                    ((Refreshable) fieldState).refresh();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    public void refreshFields() {
        for(int i = 0; i < fieldConfigs.length(); i++) {
            try {
                FieldState fieldState = getFieldState(i);
                if (fieldState instanceof Disposable) {
                    ((Disposable) fieldState).release();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    public void setValues(JSONObject formData) {
        for(int i = 0; i < fieldConfigs.length(); i++) {
            try {
                JSONObject fld = fieldConfigs.getJSONObject(i);
                // Definitions without a "key" are never filled from form data.
                String fieldName = fld.optString("key", null);
                if (fieldName != null && formData.has(fieldName)) {
                    // optString turns numbers and booleans into text, so a field always receives a
                    // string; for example 42 arrives as "42".
                    String value = formData.optString(fieldName);
                    if (value != null) {
                        FieldState fieldState = getFieldState(i);
                        fieldState.setValue2(value);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    /**
     * Clears only keyed fields, setting each to an empty string rather than null.
     */
    public void clearValues() {
        for(int i = 0; i < fieldConfigs.length(); i++) {
            try {
                JSONObject fld = fieldConfigs.getJSONObject(i);
                String fieldName = fld.optString("key", null);
                if (fieldName != null) {
                    FieldState fieldState = getFieldState(i);
                    fieldState.setValue2("");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
    }

    /**
     * The flag is read back only through isPersistent.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setState(FieldBinding fieldBinding, String key) {
        listenerRegistry.addListener(fieldBinding, key);
    }

    @Override
    public void putState(String key, Object value) {
        listenerRegistry.notifyListeners(key, value);
    }

    @Override
    public boolean isPersistent() {
        return enabled;
    }

    @Override
    public void onFieldAdded(int position, FormField formField) {
        if (fieldStateHolders.containsKey(position)) {
            fieldStateHolders.get(position).setFieldState(null);
        }
        fieldStateHolders.put(position, formField);

        try {
            FieldState fieldState = this.getFieldState(position);
            formField.setFieldState(fieldState);
            fieldState.setListener(formField.getFieldStateListener());
            // Pushes the state's current value to the new view at once, so a reused view shows
            // stored input instead of stale content.
            fieldState.notifyListener();
        } catch (JSONException e) {
            Log.e(TAG, "Could not create fieldstate", e);
        }

    }

    @Override
    public void onFormUpdated(JSONObject data) {
        final JsonContent dataCtx = new JsonContent(getData());
        new Action.Builder().applyJson(context, data, dataCtx, true).setFallbackAffinity(host).buildAndPerform(context);
    }

    @Override
    public boolean isValid() {
        return parent.isDirty();
    }

    @Override
    public JSONObject getData() {
        return parent.getStateJson();
    }

    @Override
    public ScreenType getBinder() {
        return host;
    }

    @Override
    public boolean isDirty() {
        boolean isValid = true;

        for (int i = 0; i < fieldConfigs.length(); i++) {
            try {
                FieldState fieldState = getFieldState(i);
                if (!fieldState.isValid() || !isValid) {
                    isValid = false;
                } else {
                    isValid = true;
                }
            } catch (JSONException e) {
                isValid = false;
                Log.e(TAG, "Bad field definition", e);
            }
        }
        return isValid;
    }

    @Override
    public JSONObject getStateJson() {
        JSONObject jsonState = new JSONObject();

        for (int i = 0; i < fieldConfigs.length(); i++) {
            try {
                JSONObject fld = fieldConfigs.getJSONObject(i);
                String fieldName = fld.optString("key", null);
                if (!TextUtils.isEmpty(fieldName)) {
                    FieldState fieldState = getFieldState(i);
                    Object val = fieldState.getValue();
                    if (val != null) {
                        jsonState.put(fieldName, fieldState.getValue());
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, "Bad field definition", e);
            }
        }

        return jsonState;
    }

    // PIN fields are only persisted when explicitly configured; all others by default
    private boolean shouldPersist(String fieldType, JSONObject config) {
        if ("inputpin".equals(fieldType)) {
            return config.optBoolean("persist", false);
        } else {
            return config.optBoolean("persist", true);
        }
    }

    /**
     * getPersistedValues is used to fetch values to be persisted for the
     * current screen
     * @return a JSON object containing the key-value pairs that should be persisted
     */
    public JSONObject getPersistedValues() {
        // Uses the raw value, not getValue, and adds nothing for a null raw value.
        JSONObject val = new JSONObject();
        for(int i = 0; i < fieldConfigs.length(); i++) {
            try {
                JSONObject fld = fieldConfigs.getJSONObject(i);
                String fieldName = fld.optString("key", null);
                String fieldType = fld.optString("type", null);
                if (fieldName != null) {
                    // For example, {"key":"code","type":"inputpin"} is left out, while
                    // {"key":"name","type":"text"} is kept.
                    if (shouldPersist(fieldType, fld)) {
                        FieldState fieldState = getFieldState(i);
                        Object value = fieldState.getRawValue();
                        if (value != null) {
                            val.put(fieldName, value);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
        return val;
    }

    /**
     * getAllValues is used to fetch all values for the current screen
     * @return a JSON object containing all key-values for the screen
     */
    public JSONObject getAllValues() {
        JSONObject val = new JSONObject();
        for(int i = 0; i < fieldConfigs.length(); i++) {
            try {
                JSONObject fld = fieldConfigs.getJSONObject(i);
                String fieldName = fld.optString("key", null);
                if (fieldName != null) {
                    FieldState fieldState = getFieldState(i);
                    Object value = fieldState.getRawValue();
                    if (value != null) {
                        val.put(fieldName, value);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
        return val;
    }

    /**
     * hasPendingValidation is used to check if a field has a state ready for validation
     * @return true if any field is ready for validation
     */
    public boolean hasPendingValidation() {
        // Stops at the first validator that returns true, so the validators after it are not run
        // in that call.
        boolean validate = false;
        for(int i = 0; i < fieldConfigs.length(); i++) {
            try {
                FieldState fieldState = getFieldState(i);
                if (fieldState instanceof FieldValidator) {
                    if (((FieldValidator)fieldState).validate()) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to read field configuration", e);
            }
        }
        return validate;
    }

}
