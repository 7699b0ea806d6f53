/*
 * Extends the launcher with push setup. It initialises FCM and registers for push at once if
 * root.json exists locally; otherwise it syncs that item under a per-instance session id, and
 * registration follows from onThemeUpdated. It also adds the vendor environment provider to the
 * registry.
 */
package se.lanteno.dynapp;

import android.os.Bundle;

import java.util.UUID;

import se.lanteno.dynapp.environment.EnvironmentRegistry;
import se.lanteno.dynapp.environment.VendorEnvironmentProvider;
import se.lanteno.dynapp.fcm.FcmRegistration;
import se.lanteno.dynapp.fcm.FcmRegistrationTasks;

public class GMSLauncherActivity extends LauncherActivity implements ThemeUpdateListener {

	/**
	 * Random per instance, so the sync started in onCreate and the cleanup in onDestroy refer to
	 * the same session.
	 */
	private final String sessionId = UUID.randomUUID().toString();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FcmRegistration.initFcm(this);

		// Register for FCM once 'root.json' is available locally.
		DynappDataStore dataStore = new DynappDataStore(this);
		if (dataStore.existsLocally("root.json")) {
			registerPushIfEnabled();
		} else {
			DynappDataStore.syncItem(this, this, sessionId);
			DynappDataStore.syncKeyValue(this, sessionId, "root.json");
		}

		EnvironmentRegistry.getInstance().register(new VendorEnvironmentProvider(this));
	}

	@Override
	protected void onDestroy() {
		DynappDataStore.syncKey(this, sessionId);
		super.onDestroy();
	}

	@Override
	public void onThemeUpdated(String localId) {
		registerPushIfEnabled();
	}

	private void registerPushIfEnabled() {
		if (FcmRegistration.isPushEnabled(getApplicationContext())) {
			FcmRegistrationTasks.registerIfNeeded(getApplicationContext());
		}
	}
}
