/*
 * Shows an alert with an OK button for a message that may be plain text or a JSON object carrying
 * title and message fields. newInstance stores the message only when it is non-null, and
 * onCreateDialog chooses between the two forms by trying to parse it.
 */
package se.lanteno.dynapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialog extends DialogFragment {

    public static MessageDialog newInstance(String message) {
        Bundle args = new Bundle();
        if(message != null) {
            args.putString("message", message);
        }

        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A missing message becomes the empty string, which fails JSON parsing and so gives an
        // alert with no text. Example: "Saved" fails parsing and is shown as is; {"title":"A"}
        // gives the title A and no body.
        String message = "";
        if(getArguments().containsKey("message")) {
            message = getArguments().getString("message");
        }

        try {
            JSONObject jsonObject = new JSONObject(message);

            if(jsonObject.has("title")) {
                builder.setTitle(jsonObject.optString("title"));
            }

            if(jsonObject.has("message")) {
                builder.setMessage(jsonObject.optString("message"));
            }

        } catch (JSONException ex) {

            // set the message anyway
            builder.setMessage(message);
        }

        // Back cancels the dialog, but a touch outside it does not.
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog d = builder.create();
        d.setCanceledOnTouchOutside(false);
        return d;
    }
}
