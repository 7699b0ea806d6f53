/*
 * Runs app startup off the main thread, then on the main thread builds the root action from
 * root.json, dispatches it and closes the launching activity. doInBackground bootstraps, reloads
 * translations, cancels the sync schedule, requests an immediate sync and preloads cached
 * responses. onPostExecute loads the root action, passes it to the activity's action handler and
 * tracks an app-start event. If any launch step throws, a forced sync screen is opened instead.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.backend.CachePreloader;
import se.lanteno.dynapp.statistics.StatisticsTracker;
import se.lanteno.dynapp.helpers.ViewUtils;

/**
 * Bootstrap now, and then launch the root action.
 */
public class BootstrapTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = BootstrapTask.class.getSimpleName();
	
	/**
	 * The activity that started the task; it is the context for every step and is finished once
	 * launching ends.
	 */
	private Activity activity;

	@Override
	protected Void doInBackground(Void... params) {
		return bootstrap(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		launchRootAction(result);
	}
	
	public BootstrapTask(Activity activity) {
		this.activity = activity;
	}

	protected Void bootstrap(Void...params) {
		// A bootstrap or reload failure is only logged, so the sync requests and cache preload
		// below still run.
		try {
			AppBootstrap.bootstrap(activity);
			
			LocalizationManager.getInstance().reload();
			
		} catch (Exception e) {
			Log.e(TAG, "Bootstrap fail.", e);
		}
		
		// Cancel the regular sync schedule and request a sync now.
		SyncScheduler.cancelSchedule(activity);
		
		SyncScheduler.requestSyncNow(activity);

		// Backend responses named by root.json's "preloadcache" are fetched into the cache.
		CachePreloader.getInstance(activity).preload();
		
		return null;
	}

	protected void launchRootAction(Void result) {
		try {

			Action action = loadRootAction(activity);		
			ActionDispatcherFactory.getActionHandler(activity).canHandle(activity, action);
			
			StatisticsTracker stats = StatisticsTracker.getInstance(activity);
			stats.track("app-start", "");
			
		} catch (Exception e) {
			Log.w(TAG, "Failed to launch root action.", e);
			startForceSync();
		}
		
		// Reached after both the success path and the forced sync path.
		activity.finish();
	}
	
	public static Action loadRootAction(Activity context) throws IOException, JSONException {
		DynappDataStore ds = new DynappDataStore(context);
		JSONObject root = new JSONObject(ds.readVerifiedString("root.json"));
		Bundle extras = new Bundle();
		
		JSONObject payload = null;
		
		extras.putBoolean("isRoot", true);
		
		if (root.has("splash")) {
			extras.putString("splash", root.optString("splash"));
		}
		
		// On a tablet the "tablet" object replaces root; if that key is missing or not an object,
		// optJSONObject yields null and root is used.
		if (ViewUtils.isTablet(context) && root != null) {
			
			if (root.has("tablet")) {
				payload = root.optJSONObject("tablet");
				Log.d(TAG, "Using tablet action: " + payload);
			}
			
			if (payload == null) {
				payload = root; // No tablet version, fall back on the default config
			}
			
		} else {
			payload = root;
		}
		
		Action action = new Action.Builder()
			.applyJson(context, payload, null)
			.setExtra(extras)
		.build(context);
		
		// An action with any other affinity is copied and rebuilt with MASTER affinity.
		if (action.getAffinity() == ScreenType.FULLSCREEN || action.getAffinity() == ScreenType.MASTER) {
			return action;
		} else {
			
			// Force this in master
			return new Action.Builder()
				.copyFrom(action)
				.setAffinity(ScreenType.MASTER)
			.build(context);
		}
	}
	
	private void startForceSync() {
		Intent forceSync = new Intent(activity, ForceSyncActivity.class);
		activity.startActivity(forceSync);
	}
}
