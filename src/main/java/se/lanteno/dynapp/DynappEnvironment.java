package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.environment.DeviceTimeEnvironmentProvider;
import se.lanteno.dynapp.environment.EnvironmentRegistry;
import se.lanteno.dynapp.environment.LocaleEnvironmentProvider;
import se.lanteno.dynapp.statistics.ActionPayload;
import se.lanteno.dynapp.sync.CompletedCallback;
import se.lanteno.dynapp.sync.SyncBroadcasts;

/**
 * Manages values for the dynamic application environment.
 */
public class DynappEnvironment implements ConfigListener, CompletedCallback {

	/**
	 * Single instance, created by initialize() and never replaced afterwards.
	 */
	private static DynappEnvironment instance;
	
	private static final String TAG = DynappEnvironment.class.getSimpleName();
	/**
	 * Local-time timestamp with no zone suffix. SimpleDateFormat is not thread-safe, so calls must
	 * not overlap.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Holds the device, app, installation, persisted and user values. Keys registered in envStore
	 * take precedence over this map in get().
	 */
	private final Map<String, String> values = new HashMap<String, String>();
	private final EnvironmentRegistry envStore;
	private final Context context;
	
	/**
	 * Create the singleton.
	 */
	private DynappEnvironment(Context context) {
		envStore = EnvironmentRegistry.getInstance();
		
		SyncBroadcasts.register(context, this);
		
		this.context = context.getApplicationContext();
		AppConfig.addListener(this);
		// Must run last: populateValues reads context and registers providers on envStore.
		populateValues();
	}
	
	/**
	 * Initialize the singleton.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new DynappEnvironment(context);
		}
	}
	
	/**
	 * Get the singleton.
	 * @return singleton
	 */
	public static DynappEnvironment getInstance() {
		// Throws until initialize(Context) has run once.
		if (instance == null) {
			throw new RuntimeException("Environment has not been initialized");
		} else {
			return instance;
		}
	}
	
	/**
	 * Load the values that have been persisted to SharedPreferences in {@link #persistValue(String, String)}.
	 */
	private void loadPersistedValues() {
		SharedPreferences prefs = context.getSharedPreferences("persistedEnvironment", Context.MODE_PRIVATE);
		
		try {
			// All persisted values are kept as one JSON object string under "values".
			String value = prefs.getString("values", null);
			if (value != null) {
				JSONObject values = new JSONObject(value);
				
				Iterator<String> it = values.keys();
				while (it.hasNext()) {
					String key = it.next();
					// Overwrites any same-named value set earlier in populateValues.
					put(key, values.getString(key));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to load persisted values", e);
		}
	}
	
	/**
	 * Persist a certain value to SharedPreferences so that it survives an app restart.
	 * 
	 * @param key property name
	 * @param value property value.
	 */
	private synchronized void persistValue(String key, String value) {
		// Nothing is stored for a null or empty key.
		if (TextUtils.isEmpty(key)) {
			Log.w(TAG, "Can not persist value (" + value + ") with empty key");
		} else {
			
			// Add this value to the current environment
			put(key, value);
			
			SharedPreferences prefs = context.getSharedPreferences("persistedEnvironment", Context.MODE_PRIVATE);
			JSONObject values;
			
			try {
				values = new JSONObject(prefs.getString("values", "{}"));
			} catch (JSONException e) {
				Log.e(TAG, "Failed to load values", e);
				values = new JSONObject();
			}
			
			try {
				
				// An empty value drops the key from storage, but the in-memory map still holds the
				// empty value until restart.
				if (TextUtils.isEmpty(value)) {
					values.remove(key);
				} else {
					values.put(key, value);
				}
				prefs.edit().putString("values", values.toString()).apply();
			} catch (JSONException e) {
				Log.e(TAG, "Failed to persist values");
			}
		}
	}
	
	/**
	 * Check if this app is running on a tablet device or a smartphone.
	 * 
	 * @return true if tablet UI is supported and the smallest side of the display is at least 640dp.
	 */
	public static boolean isTablet(Context context) {
		int widthDp, heightDp;
		
		Point p = ViewUtils.getDisplaySize(context);
		
		widthDp = ViewUtils.toDp(context.getResources(), p.x);
		heightDp = ViewUtils.toDp(context.getResources(), p.y);
				
		int smallestSide = Math.min(heightDp, widthDp);
		// Both conditions are needed. For example, 600x960dp has a smallest side of 600, so it
		// counts as a phone.
		return context.getResources().getBoolean(AppResources.Bools.supportTabletUI) && smallestSide >= 640;
	}
	
	private String getDeviceType() {
		return isTablet(context) ? "tablet" : "phone";
	}
	
	private void populateValues() {
		values.put("env_platform", ActionPayload.platform());
		values.put("env_dynapp_version", "4.16.1");
		values.put("env_device_model", Build.MODEL);
		values.put("env_device_manufacturer", Build.MANUFACTURER);
		values.put("env_device_brand", Build.BRAND);
		values.put("env_os_version", "" + Build.VERSION.SDK_INT);
		values.put("env_app_id", context.getPackageName());
		
		loadInstallationValues();
		
		values.put("env_device_type", getDeviceType());
		
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			
			values.put("env_app_version", pInfo.versionName);
			values.put("env_app_version_code",  "" + pInfo.versionCode);
			values.put("env_app_install_time", SimpleDateFormat.getDateTimeInstance().format(pInfo.firstInstallTime));
			values.put("env_app_update_time", SimpleDateFormat.getDateTimeInstance().format(pInfo.lastUpdateTime));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Could not load app information", e);
		}
		
		// Loaded after the built-in values, so a persisted key with the same name replaces them.
		loadPersistedValues();
		
		// These keys are answered by the providers and shadow any same-named map entry.
		envStore.register(new LocaleEnvironmentProvider());
		envStore.register(new DeviceTimeEnvironmentProvider());
	}
	
	private void loadInstallationValues() {
		try {
			
			AppConfig config = AppConfig.getInstance(context);
			values.put("env_dynapp_installation_id", config.getInstallationHeader().getValue());
			values.put("env_dynapp_application", config.getApp());
			values.put("env_dynapp_group", config.getGroup());
			values.put("env_dynapp_user", config.getUser());
			values.put("env_dynapp_base_url", config.getBaseUrl());
			// On IOException the values from any earlier load stay in place. onConfigChanged
			// re-runs this.
			values.put("env_dynapp_clear_cache_version", config.getForceBootstrap());
			
		} catch (IOException e) {
			Log.e(TAG, "Could not load values for app config", e);
		}
	}
	
	/**
	 * Returns null for a null key or an unknown key.
	 */
	public String get(String key) {
		if (key == null) {
			return null;
		} else if (envStore.getKeys().contains(key)) {
			return envStore.getValue(key);
		} else {
			return values.get(key);
		}
	}
	
	/**
	 * Add a custom property into the environment.
	 * The key will be prefixed with "env_usr_".
	 * @param key property name
	 * @param value property value.
	 * @return The full name of the property added.
	 */
	public String addUserValue(String key, String value) {
		// The prefix keeps user keys apart from built-in env_ keys, e.g. "score" becomes
		// "env_usr_score".
		String fullKey = "env_usr_" + key; 
		
		values.put(fullKey, value);
		
		return fullKey;
	}
	
	/**
	 * Add a custom property into the environment.
	 * @param key property name
	 * @param value property value
	 */
	public void put(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void onCompleted(long duration) {
		// Each completed sync persists its duration and the time it finished.
		persistValue("env_dynapp_last_sync_duration", "" + duration);
		persistValue("env_dynapp_last_sync", DATE_FORMAT.format(new Date()));
	}

	@Override
	public void onConfigChanged() {
		loadInstallationValues();
	}
}
