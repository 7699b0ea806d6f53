package se.lanteno.dynapp.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import se.lanteno.dynapp.Action;

/**
 * Shows a message and an "OK" button that performs an optional action or dismisses the dialog.
 */
public class MessageDialogFragment extends android.support.v4.app.DialogFragment {
    private String action;
    private String parameter;
    private String contentKey;

    /**
     * Creates a message dialog.
     *
     * @param message        message to show, or null.
     * @param action         action to perform if the user presses the OK button, or null.
     * @param actionParameter optional parameter to pass to the action.
     * @param actionContent   optional explicit content to pass to the action.
     * @return a message dialog.
     */
    public static MessageDialogFragment newInstance(String message, String action, String actionParameter, String actionContent) {
        final Bundle args = new Bundle();
        // Empty values are left out of the arguments, so they read back as null and the checks
        // below treat empty as absent.
        if(!TextUtils.isEmpty(message)) {
            args.putString("message", message);
        }
        if(!TextUtils.isEmpty(action)) {
            args.putString("action", action);
        }
        if(!TextUtils.isEmpty(actionParameter)) {
            args.putString("parameter", actionParameter);
        }
        if(!TextUtils.isEmpty(actionContent)) {
            args.putString("content", actionContent);
        }

        final MessageDialogFragment f = new MessageDialogFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final String message = getArguments().getString("message");
        // Kept in fields because the click listeners read them.
        action = getArguments().getString("action");
        parameter = getArguments().getString("parameter");
        contentKey = getArguments().getString("content");

        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With an action, OK performs it; without one, OK only dismisses.
                if(action != null) {
                    new Action.Builder()
                            .setAction(action)
                            .setParameter(parameter)
                            .setContent(contentKey)
                            .buildAndPerform(getActivity());
                } else {
                    dialog.dismiss();
                }
            }
        });

        // Cancel is offered only when OK has an action. Otherwise both buttons would only dismiss.
        if(action != null) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        final AlertDialog alert = builder.create();
        // Outside touches don't close the dialog, but it remains cancelable, since setCancelable
        // is true.
        alert.setCanceledOnTouchOutside(false);

        return alert;
    }
}
