/*
 * Opens a document named by the action parameter. When the item is not stored locally, an
 * OpenDocumentDialog is shown instead, which needs a FragmentActivity context. A locally stored
 * item is exposed through the app's DataItemContentProvider authority and passed to a VIEW intent,
 * typed by the MIME type guessed from its file extension. When no app can open it, an alert with a
 * localized title and message is shown and the action still counts as handled.
 */
package se.lanteno.dynapp.action;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.dialog.OpenDocumentDialog;
import se.lanteno.dynapp.helpers.SetUtils;
import se.lanteno.dynapp.helpers.ViewUtils;

public class OpenDocumentActionHandler extends BaseActionHandler {

    private final static String logTag = OpenDocumentActionHandler.class.getSimpleName();
    private final static Set<String> actionNames = SetUtils.setOf(new String[]{"opendocument"});

    @Override
    protected boolean handleAction(Context context, Action action) {
        // The raw parameter is used both as the data-store key here and as the path appended to
        // the content URI below.
        if (!new DynappDataStore(context).existsLocally(action.getParameter())) {
            return showDocumentDialog(context, action.getParameter(), action.getTitle());
        }

        String url = action.getParameter();
        // A missing or unknown extension leaves mimeType null further down, so the intent carries
        // no type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        Uri content = Uri.parse(
                "content://" + context.getPackageName() + ".DataItemContentProvider/" + url);
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        i.setDataAndType(content, mimeType);

        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // No application can open this file, show warning
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(LocalizationManager.getInstance().getString2(
                    AppResources.StringIds.open_document_warning_title));
            // The format takes two arguments: the parameter, and either "(type)" or an empty
            // string when the MIME type is unknown.
            builder.setMessage(String.format(LocalizationManager.getInstance().getString2(
                    AppResources.StringIds.open_document_warning_message_format), action.getParameter(),
                    mimeType != null ? "(" + mimeType + ")" : ""));
            builder.setCancelable(true);
            builder.create().show();
        }

        // True is returned even when only the warning was shown, because the action itself was
        // dealt with.
        return true;
    }

    @Override
    public Set<String> getActions() {
        return actionNames;
    }

    /**
     * Returns false only for a context that is not a FragmentActivity; otherwise it shows the
     * dialog through ViewUtils and returns true.
     */
    private boolean showDocumentDialog(Context context, String url, String title) {
        // The dialog can only be shown from a FragmentActivity context, so any other context fails the action.
        if (!(context instanceof FragmentActivity)) {
            Log.e(logTag, "Non activity context can not open document");
            return false;
        }
        FragmentActivity activity = (FragmentActivity) context;
        OpenDocumentDialog dialog = OpenDocumentDialog.newInstance(url, title);
        ViewUtils.showDialog(activity, dialog);
        return true;
    }
}
