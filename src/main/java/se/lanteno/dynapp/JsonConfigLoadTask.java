/*
 * Reads one verified file from the data store in the background, parses it as a JSON object and
 * hands the result to a callback on the main thread.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a JSON configuration from the data store.
 */
@Deprecated
public class JsonConfigLoadTask extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = JsonConfigLoadTask.class.getSimpleName();
	
	private final Context context;
	private final Callback callback;

	@Override
	protected JSONObject doInBackground(String... params) {
		return loadJson(params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		deliverResult(result);
	}

	/**
	 * Receives the parsed object, or null when loading failed.
	 */
	public interface Callback {
		void onResult(JSONObject json);
	}
	
	public JsonConfigLoadTask(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Only the first argument is used. A read or parse failure is logged and yields null, so the
	 * callback must accept null.
	 */
	protected JSONObject loadJson(String... uris) {
		JSONObject json = null;
		DynappDataStore ds = new DynappDataStore(context);
		
		try {
			String content = ds.readVerifiedString(uris[0]);
			json = new JSONObject(content);
		} catch (IOException e) {
			Log.e(TAG, "Could not get hold of resource", e);
		} catch (JSONException e) {
			Log.e(TAG, "Could not get valid JSON configuration", e);
		}
		
		return json;
	}
	
	protected void deliverResult(JSONObject json) {
		callback.onResult(json);
	}
}
