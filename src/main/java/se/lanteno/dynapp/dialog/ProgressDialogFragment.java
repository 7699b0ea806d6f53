/*
 * Builds a progress dialog the user cannot dismiss. A non-empty message gives an indeterminate
 * ProgressDialog with that text. A null or empty message gives a plain Dialog that shows a layout
 * resource instead. ProgressDialogManager reads the message back from the arguments to recreate
 * the dialog.
 */
package se.lanteno.dynapp.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;

import se.lanteno.dynapp.AppResources;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        // No key is stored for a null message, so getString returns null and onCreateDialog takes
        // the plain layout path.
        if(message != null) {
            args.putString("message", message);
        }

        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;
        String message = getArguments().getString("message");

        if(!TextUtils.isEmpty(message)) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage(message);
            progress.setIndeterminate(true);
            dialog = progress;
        } else {
            Dialog simpleDialog = new Dialog(getActivity());
            simpleDialog.setContentView(AppResources.LayoutIds.simple_progress_dialog);
            dialog = simpleDialog;
        }

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returning true for the back key consumes it, so back presses never reach the dialog;
        // other keys return false and are handled normally.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // prevent user from canceling
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return dialog;
    }

}
