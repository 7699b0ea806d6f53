/*
 * Records a local content modification in the ContentModificationStore singleton from a JSON
 * parameter holding "content", "uid", "key" and "value".
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.modifications.ContentModificationStore;
import se.lanteno.dynapp.helpers.SetUtils;

public class UpdateLocalContentActionHandler extends BaseActionHandler {
    private static final String TAG = UpdateLocalContentActionHandler.class.getSimpleName();
    private static final Set<String> ACTION_NAMES = SetUtils.setOf("update-local-content");

    @Override
    protected boolean handleAction(Context context, Action action) {
        try {
            JSONObject data = action.parameterJson();
            // A parameter that yields no JSON object returns false without touching the store.
            if (data != null) {
                // Each field is optional and a missing one is passed as null;
                // {"uid":"42","key":"title"} saves a null type and a null value.
                String type = data.optString("content", null);
                String uid = data.optString("uid", null);
                String key = data.optString("key", null);
                String value = data.optString("value", null);

                ContentModificationStore modificationStore = ContentModificationStore.getInstance();
                modificationStore.saveModification(type, uid, key, value);
                return true;
            }
        } catch (JSONException ex) {
            // optString never throws, so this catch can only be reached while reading the
            // parameter itself.
            Log.e(TAG, "Failed to update local content", ex);
        }
        return false;
    }

    @Override
    public Set<String> getActions() {
        return ACTION_NAMES;
    }
}
