package se.lanteno.dynapp.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.LegacySyncService;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.StatusListener;

/**
 * Progress dialog that syncs a data item, then opens it. Sync results arrive through
 * StatusListener.
 */
public class OpenDocumentDialog extends DialogFragment implements StatusListener {

    private String dataItem;
    private String title;

    private boolean cancelled = false;

    public static OpenDocumentDialog newInstance(String dataItem, String title) {
        Bundle args = new Bundle();
        args.putString("dataItem", dataItem);
        args.putString("title", title);

        OpenDocumentDialog dialog = new OpenDocumentDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs again when the fragment is recreated, which starts another sync.
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        dataItem = extras.getString("dataItem");
        title = extras.getString("title");

        // start syncing
        getActivity().startService(
                LegacySyncService.createSyncIntent(getActivity(), dataItem, this));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(String.format(
                LocalizationManager.getInstance()
                        .getString2(AppResources.StringIds.open_document_title_format),
                dataItem));
        // Cancelling only marks the dialog. The sync keeps running, and its later status is
        // ignored.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
                OpenDocumentDialog.this.dismiss();
            }
        });
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onStatusChanged(int state, String message) {
        if(cancelled) {
            return;
        }

        // With no activity attached, nothing can be shown or opened, and the dialog has no
        // fragment manager left to dismiss it through, so nothing is done.
        // A state of -1, or an item still missing locally, shows an error instead of opening.
        if(getActivity() != null) {
            // chain the open document action after sync is completed
            if(state != -1
                    && new DynappDataStore(getActivity()).existsLocally(dataItem)) {
                new Action.Builder()
                    .setAction("opendocument")
                    .setParameter(dataItem)
                    .setTitle(title)
                    .buildAndPerform(getActivity());
                // Return here so the dismiss below is not reached a second time.
                dismiss();
                return;
            } else {
                Toast.makeText(getActivity(), LocalizationManager.getInstance().getString2(
                        AppResources.StringIds.open_document_error_message), Toast.LENGTH_LONG)
                        .show();
            }
            dismiss();
        }
    }
}
