/*
 * Shows a dropdown whose items come from one of three sources and writes the chosen item into the
 * form's field state. init reads the field's JSON, loads a locally stored config file it names,
 * and then takes items from a backend GET, a local content file or the bound content node, in that
 * order of preference. Backend results arrive later through the registered responseCallback and
 * follow the same showItems path as local items. Any failure goes through showError, where a
 * configured "errormessage" replaces the message. Selections go from the spinner through the
 * adapter into the ObjectField set by setFieldState.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.LayoutIds;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ThemeViewStyler;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.backend.BackendRequests;
import se.lanteno.dynapp.backend.BackendResultReceiver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.view.auth.ResultType;

/**
 * The view is its own spinner listener and its own field listener, so one instance links the
 * spinner, the adapter and the ObjectField.
 */
public class InputDropdown extends FrameLayout implements AdapterView.OnItemSelectedListener, FormField, ObjectField.ObjectView {

    private static final String TAG = InputDropdown.class.getSimpleName();
    private LinearLayout     container;
    private Spinner          spinner;
    private ProgressBar      progressBar;
    private TextView         errorView;
    private TextView         labelView;
    private PickerAdapter    adapter;
    /**
     * The field's own JSON as passed to init; bind reads label colour and font keys from it.
     */
    private JSONObject       contentJson;
    /**
     * Parsed from the file named by the field JSON's "config" key; stays null while that file is
     * missing or fails to load, and showError checks for that.
     */
    private JSONObject       config;
    private ObjectField fieldState;
    /**
     * Tracks whether responseCallback is registered, so register and unregister calls pair up
     * across attach and detach cycles.
     */
    private boolean receiverRegistered;
    /**
     * Receives the result of the GET that init starts with this receiver's action. Only status 200
     * is parsed; items are read at the "itemcontentkey" path, default "items", so a body like
     * {"items":[...]} yields that array.
     */
    private BackendResultReceiver responseCallback = new BackendResultReceiver() {
        @Override
        public void onResult(int statusCode, String response) {
            if (statusCode == 200) {
                Log.d(TAG, response);
                try {
                    // config is set here, because init starts the request only after the config
                    // file has loaded and parsed.
                    String            contentKey = config.optString("itemcontentkey", "items");
                    JSONObject displayJSON = new JSONObject(response);
                    JSONArray array = JsonUtils.getJsonArrayByPath(displayJSON, contentKey);
                    showItems(array);
                } catch (JSONException e) {
                    showError("Failed to parse response");
                }
            } else {
                // Every status other than 200 ends in the same message; the response body is not
                // read.
                showError("Failed to fetch");
            }
        }

        @Override
        public void onError(String message) {
            // A null message falls back to the same text used for a failed status.
            if (message == null) {
                message = "Failed to fetch";
            }
            InputDropdown.this.showError(message);
        }
    };

    public InputDropdown(Context context) {
        super(context);
        initViews();
    }

    public InputDropdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InputDropdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // initViews has already registered the receiver, so the first attach skips this; after a
        // detach has unregistered it, the next attach registers it again.
        if (!receiverRegistered) {
            responseCallback.register(getContext());
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (receiverRegistered) {
            responseCallback.unregister(getContext());
            receiverRegistered = false;
        }
    }

    private void initViews() {
        // Registered here, before init can start a request, so that no backend result is missed.
        // onDetachedFromWindow unregisters it and onAttachedToWindow registers it again.
        responseCallback.register(getContext());
        receiverRegistered = true;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(LayoutIds.spinner, this, true);
        spinner = (Spinner) findViewById(IdRes.spinner);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        errorView = (TextView)findViewById(IdRes.error);
        labelView = (TextView)findViewById(IdRes.label);
        container = (LinearLayout) findViewById(IdRes.container);
    }

    /**
     * Hides the spinner, progress bar and label and shows only the error text. Once a config with
     * "errormessage" is loaded, that text replaces every message passed in; before then, for
     * example on a config parse failure, the passed message is shown.
     */
    private void showError(String message) {
        spinner.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);
        labelView.setVisibility(INVISIBLE);
        // TODO no items, something went wrong ...
        // TODO if allowed, show manual editing of values
        if (config != null && config.has("errormessage")) {
            message = config.optString("errormessage", message);
        }
        errorView.setVisibility(VISIBLE);
        errorView.setText(message);
    }

    @Override
    public FieldListener getFieldStateListener() {
        return this;
    }

    @Override
    public void setFieldState(FieldState fieldState) {
        this.fieldState = (ObjectField)fieldState;
    }

    @Override
    public void init(FormListener formListener, JSONObject json, ContentNode contentNode) {
        DynappDataStore appDataStore = new DynappDataStore(getContext());
        // bind reads contentJson for label colour and font, also when the config is missing.
        contentJson = json;

        // The label is set only when the key is present; otherwise the layout's own text stays.
        if (json.optString("label", null) != null) {
            labelView.setText(FieldListenerRegistry.loadContent(getContext(), json.optString("label", ""), contentNode));
        }
        // Without a local config file the method returns quietly: no items, no loading state and
        // no error are shown.
        if (!appDataStore.existsLocally(json.optString("config"))) {
            return;
        }

        try {
            this.config = new JSONObject(appDataStore.readVerifiedString(json.optString("config")));
        } catch (IOException e) {
            Log.e(TAG, "Failed to load configuration");
            showError("Failed to load configuration");
            return;
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse configuration");
            showError("Failed to parse configuration");
            return;
        }

        // Source priority is "path", then "content", then the content node; the first one present
        // wins, even if it later fails.
        if (config.optString("path", null) != null) {
            try {
                String path = config.getString("path");
                String backendId = config.optString("backend", "default");
                // Asynchronous: the items reach showItems through responseCallback. The backend id
                // defaults to "default", and the optional "cache" object is passed on unchanged.
                BackendRequests.startGet(getContext(), path, responseCallback.getAction(), backendId, ResultType.STRING, config.optJSONObject("cache"));
                // The progress bar is shown only after the request has been started without an
                // exception.
                showLoading();
            } catch (JSONException e) {
                showError(e.getMessage());
            }
        } else if (config.optString("content", null) != null) {
            // A local content file read with the same verified read as the config; its items use
            // the same "itemcontentkey" path.
            String contentPath = config.optString("content");
            if (appDataStore.existsLocally(contentPath)) {
                try {
                    JSONObject content = new JSONObject(appDataStore.readVerifiedString(contentPath));
                    JSONArray items = JsonUtils.getJsonArrayByPath(content, config.optString("itemcontentkey", "items"));
                    showItems(items);
                } catch (JSONException e) {
                    showError("Failed to parse content");
                } catch (IOException e) {
                    showError("Failed to read content");
                }
            } else {
                showError("Failed to load content");
            }
        } else if (contentNode != null) {
            try {
                // With neither "path" nor "content", the items come from the JSON form of the
                // content node bound to this form.
                JSONArray items = JsonUtils.getJsonArrayByPath(contentNode.toJson(), config.optString("itemcontentkey", "items"));
                showItems(items);
            } catch (JSONException e) {
                showError("Failed to bind content");
            }
        } else {
            showError("No content in config");
        }
    }

    /**
     * Shared end point for all three sources. A null or empty array hides the container and shows
     * an error instead of an empty spinner.
     */
    private void showItems(JSONArray items) {
        if (items == null || items.length() <= 0) {
            container.setVisibility(INVISIBLE);
            showError("No items present in content");
            return;
        }
        // A new adapter is built on each call and replaces any earlier one; it also receives the
        // config.
        adapter = new PickerAdapter(getContext(), items, config, ScreenType.MASTER);
        spinner.setAdapter(adapter);
        // The listener is set after the adapter, so selections always refer to the current item
        // list.
        spinner.setOnItemSelectedListener(this);
        showSpinner();
    }

    private void showSpinner() {
        spinner.setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
    }

    /**
     * Also hides the error view, so a retry does not keep showing an earlier failure.
     */
    private void showLoading() {
        spinner.setVisibility(INVISIBLE);
        errorView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void bind(ThemeResources theme) {
        labelView.setTextColor(theme.getColorOrDefault(contentJson.optString("labelColor", "label")));
        theme.applyFont(labelView, contentJson.optString("labelFont", "label"));
        ThemeViewStyler viewStyler = new ThemeViewStyler(getContext(), theme, this);
        viewStyler.setTextViewStyle(IdRes.error, "error");

        int backgroundColor = theme.getColorOrDefault("inputBackground");
        int borderColor = theme.getColorOrDefault("inputBorder");
        // A 5 dp corner radius, for example 10 px on a screen with density 2, is used for the
        // rounded input background.
        int cornerPixels = ViewUtils.dpToPx(getContext(), 5);
        ViewUtils.setBackgroundCompat(this, ThemeViewStyler.createRoundedBackground(getContext(), backgroundColor, borderColor, cornerPixels));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        adapter.onItemSelected(parent, view, position, id);
        if (fieldState != null) {
            fieldState.setJsonValue(adapter.getItemAt(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // ignore
    }

    @Override
    public void setJsonValue(JSONObject jsonValue) {
        spinner.setSelection(adapter.indexOf(jsonValue));
    }

    /**
     * Registered under "inputdropdown". The view is inflated from its own layout, and its field
     * state is an ObjectField, which is the type setFieldState casts to.
     */
    public static class DropdownFactory implements FieldFactory {
        @Override
        public Set<String> getKeys() {
            return SetUtils.setOf("inputdropdown");
        }

        @Override
        public View createView(ViewGroup parent, LayoutInflater inflater) {
            // Inflated without attaching; the parent only supplies layout parameters.
            return inflater.inflate(LayoutIds.input_drop_down, parent, false);
        }

        @Override
        public FieldState createField(Context context, JSONObject contentJson, ContentNode contentNode, FormContext formContext) {
            return new ObjectField(contentJson, formContext);
        }
    }
}
