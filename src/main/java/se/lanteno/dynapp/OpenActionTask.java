/*
 * Loads the openaction object from the verified root.json on a background thread, builds an Action
 * from it, and performs that action on the main thread.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenActionTask extends AsyncTask<Void, Void, Action> {
    private static final String TAG = OpenActionTask.class.getSimpleName();

    private final Context context;
	
	public OpenActionTask(Context context) {
		this.context = context;
	}

    @Override
	protected Action doInBackground(Void... params) {
		Action action = null;
		try {
			DynappDataStore dataStore = new DynappDataStore(context);
			String rootContent = dataStore.readVerifiedString("root.json");
			JSONObject root = new JSONObject(rootContent);
			
			JSONObject openAction = root.optJSONObject("openaction");
			if (openAction != null) {
				action = new Action.Builder().applyJson(context, openAction, null).build(context);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse root.json");
		} catch (IOException e) {
            Log.e(TAG, "Failed to resolve open action", e);
		}
		// The result is null when root.json cannot be read or parsed, or has no openaction object;
		// onPostExecute then does nothing.
		return action;
	}

    @Override
	protected void onPostExecute(Action openAction) {
        if (openAction != null) {
            // The action is performed here rather than in doInBackground because onPostExecute
            // runs on the main thread.
            openAction.perform(context);
        }
	}

}
