/*
 * Shows a contact as a dialog with one tappable row per phone, mobile, email, web and address
 * value, plus an optional button that opens the system insert-contact screen prefilled with the
 * same data. The factory packs the action's parameter, its content or selection, and its title
 * into arguments. onCreate loads the JSON config file named by the parameter, then loads the
 * content either from a file the config names or from the passed text. onCreateDialog binds every
 * displayed value against that content, or shows an error dialog if either load failed, and a
 * tapped row builds and performs a new action from the item's kind and value.
 */
package se.lanteno.dynapp.view.actions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.FragmentFactory;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;

/**
 * Contact dialog with a list of actions for phone, mobile, email, web, address
 * and an option to add contact data to the contact database.
 *
 */
public class ContactActionDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = ContactActionDialog.class.getSimpleName();

    public static class ContactActionDialogFactory implements FragmentFactory {

        @Override
        public DialogFragment createFragment(Action action) {
            ContactActionDialog fragment = new ContactActionDialog();

            Bundle args = new Bundle();
            args.putString("parameter", action.getParameter());
            String selxml = action.getSelection();
            // A non-empty selection replaces the action's content as the dialog's content
            // argument.
            if (TextUtils.isEmpty(selxml)) {
                args.putString("content", action.getContent());
            } else {
                args.putString("content", selxml);
            }
            args.putString("title", action.getTitle());
            fragment.setArguments(args);
            return fragment;
        }

    }

    /**
     * content and configJson stay null when loading or parsing fails; onCreateDialog checks both
     * before using them.
     */
    private ContentNode content;
    private JSONObject configJson;
    private DynappDataStore configLoader;
    /**
     * Built in onCreateDialog and shared with the adapter, so a clicked position indexes the same
     * list in the same order.
     */
    private List<ActionItem> actions;

    public ContactActionDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, AppResources.StyleIds.Dynapp_Light_Dialog);

        Bundle args = getArguments();
        // Config must load first: its "content" key decides where the content comes from, and
        // loadConfig also creates configLoader, which loadContent uses directly.
        loadConfig(args);
        if (configJson != null) {
            loadContent(args);
        }
    }

    private void loadContent(Bundle args) {
        // A content file named in the config takes precedence over the content passed in the
        // arguments; errors are only logged and leave content null.
        String contentFile = configJson.optString("content", null);
        if (contentFile != null) {
            try {
                content = new JsonContent(configLoader.readVerifiedString(contentFile));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse content", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load content", e);
            }
        } else {
            String jsontext = args.getString("content");
            // Empty or missing passed content leaves content null, which later produces the error
            // dialog.
            if (!TextUtils.isEmpty(jsontext)) {
                try {
                    content = new JsonContent(jsontext);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse passed content ", e);
                }
            }
        }
    }

    private void loadConfig(Bundle args) {
        String filename = args.getString("parameter");
        // Without a parameter no config is read and configJson stays null.
        if (filename != null) {
            try {
                configJson = new JSONObject(getConfigLoader().readVerifiedString(filename));
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse config.", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load config", e);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        if (configJson == null) {
            b.setTitle("Error");
            b.setMessage("Failed to load configuration");
            return b.create();
        }
        if (content == null) {
            b.setTitle("Error");
            b.setMessage("Failed to load content");
            return b.create();
        }

        // The config title may hold bindings resolved against the content; if it resolves empty,
        // the action's title argument is used when one was passed.
        String title = BindingResolver.resolveString(getActivity(), configJson.optString("title"), content);
        if (TextUtils.isEmpty(title) && getArguments().containsKey("title")) {
            title = getArguments().getString("title");
        }

        b.setTitle(title);
        actions = buildActions();
        b.setAdapter(new ActionAdapter(getActivity(), actions), this);

        // The add-contact button is shown unless the config sets displayaddcontact to false.
        if (configJson.optBoolean("displayaddcontact", true)) {
            b.setPositiveButton(getActivity().getString(AppResources.StringIds.add_contact),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Creates a new Intent to insert a contact
                            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION,
                                    ContactsContract.Contacts.CONTENT_URI);

                            putContactExtra(intent, ContactsContract.Intents.Insert.NAME,
                                    "name");
                            // Each extra is added only when its bound value is non-empty, and the
                            // primary and type flags follow only the fields actually added; for
                            // example, a missing phone also leaves out PHONE_ISPRIMARY and
                            // PHONE_TYPE.
                            if (putContactExtra(intent, ContactsContract.Intents.Insert.EMAIL,
                                    "email")) {
                                intent.putExtra(ContactsContract.Intents.Insert.EMAIL_ISPRIMARY, true);
                            }
                            if (putContactExtra(intent, ContactsContract.Intents.Insert.PHONE,
                                    "phone")) {
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_ISPRIMARY, true);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                            }
                            putContactExtra(intent, ContactsContract.Intents.Insert.JOB_TITLE,
                                    "jobtitle");
                            // The config's mobile value is stored as the secondary phone, typed as
                            // mobile.
                            if (putContactExtra(intent, ContactsContract.Intents.Insert.SECONDARY_PHONE,
                                    "mobile")) {
                                intent.putExtra(
                                        ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                            }
                            if (putContactExtra(intent, ContactsContract.Intents.Insert.POSTAL,
                                    "address")) {
                                intent.putExtra(ContactsContract.Intents.Insert.POSTAL_ISPRIMARY, true);
                                intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
                                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
                            }
                            putContactExtra(intent, ContactsContract.Intents.Insert.COMPANY,
                                    "company");

                            getActivity().startActivity(intent);
                        };
                    });
        }

        return b.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped list position, and getKind turns the item type into the action name,
        // so a MOBILE row performs a "phone" action with its number as the parameter.
        ActionItem item = actions.get(which);
        Action.Builder builder = new Action.Builder();
        builder.setAction(item.getKind())
                .setParameter(item.getValue())
                .buildAndPerform(getActivity());
    }

    private List<ActionItem> buildActions() {
        List<ActionItem> items = new ArrayList<ActionItem>();
        // The order of these calls sets the row order in the dialog.
        addAction(items, "phone", ActionItem.ActionType.PHONE);
        addAction(items, "mobile", ActionItem.ActionType.MOBILE);
        addAction(items, "email", ActionItem.ActionType.EMAIL);
        addAction(items, "web", ActionItem.ActionType.WEB);
        addAction(items, "address", ActionItem.ActionType.ADDRESS);
        return items;
    }

    private void addAction(List<ActionItem> actions, String fromJson, ActionItem.ActionType toType) {
        String rawvalue = configJson.optString(fromJson, null);
        String value = BindingResolver.resolveString(getActivity(), rawvalue, content);
        // Values that resolve empty are skipped, so the list only holds fields the contact
        // actually has.
        if (!TextUtils.isEmpty(value)) {
            actions.add(new ActionItem(value, toType));
        }
    }

    /**
     * Returns whether the extra was added, so the caller can attach the matching flags.
     */
    private boolean putContactExtra(Intent intent, String toExtra, String fromJson) {
        String value = BindingResolver.resolveString(getActivity(), configJson.optString(fromJson, null), content);
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(toExtra, value);
            return true;
        }
        return false;
    }

    private DynappDataStore getConfigLoader() {
        // Created lazily on first use and then reused by loadContent.
        if (configLoader == null) {
            configLoader = new DynappDataStore(getActivity());
        }
        return configLoader;
    }

}
