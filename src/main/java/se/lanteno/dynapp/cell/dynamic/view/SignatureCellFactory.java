/*
 * Creates a SignatureFrame for a signature cell, styles it, and binds its SignatureView to the
 * cell index. The "name" property keys a SignatureViewModel scoped to the activity. When the model
 * holds a Uri, that file's path is loaded into the view, so the same name finds the same model
 * within that activity. The view is returned whether or not the name handling runs.
 */
package se.lanteno.dynapp.cell.dynamic.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.AttachStateListener;
import se.lanteno.dynapp.cell.dynamic.CellHost;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;
import se.lanteno.dynapp.binding.SignatureBinding;
import se.lanteno.dynapp.views.SignatureFrame;
import se.lanteno.dynapp.views.SignatureViewModel;

public class SignatureCellFactory implements ViewFactory {

    private static final String TAG = SignatureCellFactory.class.getSimpleName();

    @Override
    public View createView(CellHost cellHost, Context context, JSONObject properties,
            ViewGroup parent, ViewGroup.LayoutParams params, int index) {
        SignatureCell signatureCell = new SignatureCell(context, properties);
        SignatureFrame view = new SignatureFrame(context);
        signatureCell.apply(view, params, ThemeManager.getTheme(context));
        SignatureBinding binding = new SignatureBinding(index, view.getSignatureView());
        new AttachStateListener(binding).bind(view);
        try {
            // getString throws JSONException when "name" is missing, which skips all of the name
            // handling below.
            String name = properties.getString("name");
            // The name is set, and a saved file looked up, only when the context is an
            // android.support.v4.app.FragmentActivity. The SignatureViewModel is keyed by that name.
            if (context instanceof android.support.v4.app.FragmentActivity) {
                view.getSignatureView().setName(name);
                android.support.v4.app.FragmentActivity fragmentActivity = (android.support.v4.app.FragmentActivity) context;
                // ViewModelProviders returns the model already stored under this key in the
                // activity's ViewModel store, for example after a configuration change, and
                // creates a new one otherwise.
                SignatureViewModel sigModel = android.arch.lifecycle.ViewModelProviders.of(fragmentActivity)
                        .get(name, SignatureViewModel.class);
                if (sigModel.getUri() != null) {
                    // Only the path part of the stored Uri is passed to the view.
                    view.getSignatureView().setSignatureFile(sigModel.getUri().getPath());
                }
            }
        } catch (JSONException ex) {
            // A missing name is logged rather than thrown, and the unnamed view is still returned.
            Log.e(TAG, "Drawing view without name", ex);
        }
        return view;
    }

}
