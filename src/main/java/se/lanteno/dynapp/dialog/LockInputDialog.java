/*
 * Asks the user for an unlock input and, when it is accepted, runs the unlock action for some
 * content. newInstance packs the lock parameter, content JSON, title and an extra bundle into
 * fragment arguments. onCreate reads them back and builds an UnlockConfig, onCreateDialog shapes
 * an input field from that config, and the OK handler checks the typed text. Order matters here:
 * onClick uses the editText that onCreateDialog sets, and both of those use the lockConfig built
 * in onCreate.
 */
package se.lanteno.dynapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.UnlockConfig;

public class LockInputDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = LockInputDialog.class.getSimpleName();

    private UnlockConfig lockConfig;
    private EditText editText;

    private String lockParameter;
    private String content;
    private String title;
    private Bundle extra;

    /**
     * Arguments survive fragment recreation, so the values travel in the bundle and are read back
     * in onCreate rather than set on fields here.
     */
    public static LockInputDialog newInstance(String lock, String json, String title, Bundle bundle) {
        LockInputDialog dialog = new LockInputDialog();
        Bundle args = new Bundle();
        args.putString("LockParameter", lock);
        args.putString("content", json);
        args.putString("title", title);
        args.putBundle("Extra", bundle);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        lockParameter = args.getString("LockParameter");
        content = args.getString("content");
        title = args.getString("title");
        extra = args.getBundle("Extra");
        // A read or parse failure is only logged and leaves lockConfig null, which onCreateDialog
        // checks for.
        try {
            lockConfig = new UnlockConfig(getActivity(), lockParameter);
        } catch (IOException e) {
            Log.e(TAG, "Could not read configuration", e);
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse configuration", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Without a config the dialog shows only an error text and gets no OK button, so onClick
        // is never attached in that case.
        if(lockConfig == null) {
            builder.setMessage("Failed to read lock configuration");
            return builder.create();
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(AppResources.LayoutIds.input_dialog, null);
        editText = (EditText)view.findViewById(AppResources.IdRes.editText);
        // Keyboard flags, hint and masking all come from the config; the transformation only masks
        // what is displayed, so the text read in onClick is the real input.
        editText.setInputType(lockConfig.getKeyboardFlags());
        editText.setHint(lockConfig.getPlaceholder());
        if(lockConfig.isPasswordInput()) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        builder.setMessage(lockConfig.getMessage());
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Hides the soft keyboard first so it does not stay open over the activity once the dialog
        // closes.
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        String input = editText.getText().toString();
        // Only input the config accepts is stored and then used to run the action; a JSON failure
        // in the action shows a toast. Rejected input shows the config's error message, and the
        // dialog still closes because the positive button dismisses it.
        if(lockConfig.isSecretMatch(input)) {
            lockConfig.storeSecret(input);
            try {
                lockConfig.runUnlockAction(content, title, extra);
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse aciton", e);
                Toast.makeText(getActivity(), "Failed to read unlock action",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), lockConfig.getErrorMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
