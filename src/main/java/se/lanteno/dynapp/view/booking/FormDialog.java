/*
 * Shows a dialog form whose fields come from a stored JSON configuration and whose initial values
 * come from a JSON string, both named in the arguments. onCreate loads both and creates two field
 * managers that share one listener registry. onCreateDialog lays the fields out in a scrolling
 * section and a fixed bottom section and may load a validator. onStart replaces the Done button's
 * handling so the dialog closes only once the fields are dirty and valid. performAction then runs
 * the configured action with the merged field state, and onSubmit follows.
 */
package se.lanteno.dynapp.view.booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.FragmentFactory;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.dialog.MessageDialog;
import se.lanteno.dynapp.helpers.JsonUtils;
import se.lanteno.dynapp.view.form.FieldListenerRegistry;
import se.lanteno.dynapp.view.form.FormFieldManager;
import se.lanteno.dynapp.view.form.FormLayoutBuilder;
import se.lanteno.dynapp.view.form.FormRecyclerAdapter;
import se.lanteno.dynapp.view.form.FormStateful;
import se.lanteno.dynapp.view.form.validation.JsonValidator;
import se.lanteno.dynapp.view.form.validation.JsonValidatorFactory;

/**
 * A form populated by JSON data. Will do an action when user
 * presses submit.
 */
public class FormDialog extends DialogFragment implements FormStateful {

    private static final String TAG = FormDialog.class.getSimpleName();

    /**
     * Read from the data store under the key in the "parameter" argument; null if absent or
     * unreadable, and onCreateDialog then shows only a message.
     */
    private JSONObject config;
    private DynappDataStore configLoader;

    /**
     * Initial field values; null when no content was passed or it failed to parse.
     */
    private JsonContent content;
    private ThemeResources settings;
    private RecyclerView scrollContainer;
    private FormFieldManager scrollForm;
    private FormFieldManager bottomForm;
    private LinearLayout bottomContainer;
    /**
     * Set only when "validation" names a stored configuration that exists locally; otherwise Done
     * skips validation.
     */
    private JsonValidator validator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, AppResources.StyleIds.Dynapp_Light_Dialog);
        this.settings = ThemeManager.getTheme(getActivity());

        Bundle args = getArguments();
        loadConfig(args);
        loadContent(args);

        FieldListenerRegistry registry = new FieldListenerRegistry();
        scrollForm = new FormFieldManager(ScreenType.DIALOG,this, registry);
        bottomForm = new FormFieldManager(ScreenType.DIALOG,this, registry);
    }

    private void loadContent(Bundle args) {
        String content = args.getString("content");
        // An empty or absent string leaves content null.
        if(!TextUtils.isEmpty(content)) {
            try {
                this.content = new JsonContent(content);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse passed content ", e);
            }
        }
    }

    private void loadConfig(Bundle args) {
        String configKey = args.getString("parameter");
        if(configKey != null) {
            try {
                // Read and parse failures are only logged, leaving config null.
                String rawConfig = getConfigLoader().readVerifiedString(configKey);
                config = new JSONObject(rawConfig);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse config.", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load config", e);
            }
        }
    }

    private DynappDataStore getConfigLoader() {
        if (this.configLoader == null) {
            // Created on first use and reused afterwards.
            configLoader = new DynappDataStore(getActivity());
        }
        return configLoader;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Without config or content, the dialog carries only a message, with no form and no
        // buttons.
        if(config == null) {
            builder.setMessage("Failed to load configuration");
            return builder.create();
        }
        if(content == null) {
            builder.setMessage("Failed to load content");
            return builder.create();
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentLayout = inflater.inflate(AppResources.LayoutIds.input_form, null);
        builder.setView(contentLayout);
        scrollContainer = (RecyclerView) contentLayout.findViewById(AppResources.IdRes.scrollContainer);
        bottomContainer = (LinearLayout) contentLayout.findViewById(AppResources.IdRes.bottomContainer);

        // Each manager receives its section's field array and the content before the views below
        // are built from the same arrays.
        scrollForm.initialize(getContext(), config.optJSONArray("scrollfield"), content);
        bottomForm.initialize(getContext(), config.optJSONArray("bottomfield"), content);

        populateScrollFields(config.optJSONArray("scrollfield"), content);
        FormLayoutBuilder.populate(bottomContainer, bottomForm, settings, config.optJSONArray("bottomfield"), content);

        JSONObject validatorConfig = config.optJSONObject("validation");
        if(validatorConfig != null) {
            DynappDataStore dataStore = new DynappDataStore(getActivity());
            try {
                String riktigConfigNamn = validatorConfig.getString("config");
                // Both a validator name and a locally stored config are needed; if the stored
                // config is absent, validation stays off without a message.
                if(dataStore.existsLocally(riktigConfigNamn)) {
                    JSONObject riktigConfig = new JSONObject(dataStore.readVerifiedString(riktigConfigNamn));
                    validator = JsonValidatorFactory.create(validatorConfig.getString("validator"), riktigConfig);
                }
            } catch (JSONException e) {
                Log.e(TAG,"Failed to load form validator config" , e);
            } catch (IOException e) {
                Log.e(TAG,"Failed to read validator configuration" ,e);
            }
        }

        // The empty listener only makes the builder create a positive button. Its click handling
        // is replaced in onStart(), so Done does not close the dialog by itself.
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();

            }
        });



        return builder.create();
    }

    private void populateScrollFields(JSONArray scrollfields, ContentNode content) {
        // A missing or empty "scrollfield" array hides the scrolling section entirely.
        if (scrollfields == null || scrollfields.length() == 0) {
            scrollContainer.setVisibility(View.GONE);
            return;
        }
        scrollContainer.setVisibility(View.VISIBLE);
        scrollContainer.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        scrollContainer.setLayoutManager(llm);
        scrollContainer.setAdapter(new FormRecyclerAdapter(getContext(), scrollForm, settings, scrollfields, content));
    }


    @Override
    public void onStart() {
        super.onStart();

        //attaches new listeners after show so we can dismiss dialog based on validation
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With "validatefields" true or absent, Done does nothing until both sections
                    // report dirty, and the dialog stays open with no message.
                    if(config.optBoolean("validatefields", true) && !isDirty()) {
                        return;
                    }
                    // An invalid state shows the validator's message in a separate dialog and
                    // keeps the form open for correction.
                    if(validator != null && !validator.isValid(getStateJson())) {
                        showValidationError(validator.getErrorMessage());
                    } else {
                        // Passes the config's "action" and "parameter" values; the form closes
                        // right after the action is started.
                        performAction(config, config.optString("action"), config.optString("parameter"));
                        dismiss();
                    }
                }
            });
        }
    }

    private void showValidationError(String errorMessage) {
        MessageDialog.newInstance(errorMessage)
                .show(getActivity().getSupportFragmentManager(), null);
    }


    /**
     * Performs the action associated with this dialog. Called when the user
     * presses "Done".
     * <p></p>
     * Override for custom actions.
     */
    public void performAction(JSONObject config, String act, String params) {
        // The config's action runs with the form's values as its selection, as a form button's does.
        new Action.Builder().applyJson(getContext(), config, new JsonContent(getStateJson()), true)
                .setFallbackAffinity(ScreenType.DIALOG).buildAndPerform(getContext());
        // onSubmit runs after the action has been started, with the same config.
        onSubmit(config);
    }

    /**
     * Called when user press "Done".
     * <p></p>
     * Override to add behavior.
     * @param config the config set for this form.
     */
    public void onSubmit(JSONObject config) {
    };

    @Override
    public boolean isDirty() {
        boolean scrollIsValid = scrollForm.isDirty();
        boolean bottomIsValid = bottomForm.isDirty();
        // The form counts as dirty only when both sections are dirty.
        return scrollIsValid && bottomIsValid;
    }

    @Override
    public JSONObject getStateJson() {
        JSONObject scroll = scrollForm.getStateJson();
        JSONObject bottom = bottomForm.getStateJson();
        // This merged object is what the validator checks and what performAction passes as the
        // action's selection.
        return JsonUtils.merge(scroll, bottom);
    }

    /**
     * Factory for instantiating the fragment.
     */
    public static class FormDialogFactory implements FragmentFactory {

        @Override
        public DialogFragment createFragment(Action action) {
            DialogFragment fragment = new FormDialog();
            Bundle args = new Bundle();
            args.putString("parameter", action.getParameter()); //Address of JSON object
            // The selection string becomes the form's initial content, parsed in loadContent.
            args.putString("content", action.getSelection());
            fragment.setArguments(args);
            return fragment;
        }
    }

}
