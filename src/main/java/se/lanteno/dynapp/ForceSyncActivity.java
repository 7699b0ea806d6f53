/*
 * Shows a download message, requests a configuration sync with itself as the status callback, and
 * reacts to the outcome. Status 0 or 1 restarts the app; any other status clears the stored
 * config, shows a toast and closes the screen.
 */
package se.lanteno.dynapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

public class ForceSyncActivity extends AppCompatActivity implements StatusListener {

	private final static String TAG = ForceSyncActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(DynappResources.LayoutIds.sync_configuration);

		TextView status = (TextView) findViewById(DynappResources.IdRes.status);
		status.setText(LocalizationManager.getInstance().getString(DynappResources.StringIds.sync_download_message));

		SyncScheduler.requestSyncWithCallback(this, this);
	}

	@Override
	public void onStatusChanged(int status, String error) {
		// Both 0 and 1 count as success; every other value is treated as failure.
		switch (status) {
			case 0:
			case 1:
				Log.d(TAG, "Sync completed, restarting.");
				restartApp();
				break;
			default:
				Log.d(TAG, "Sync failed");
				AppConfig.clearConfig(this);
				Toast.makeText(ForceSyncActivity.this, "Failed to load application", Toast.LENGTH_LONG).show();
				// failed :-/
				finish();
				break;
		}
	}

	private void restartApp() {
		PackageManager pm = getBaseContext().getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The RELOAD category tells LauncherActivity not to finish itself when it is not the task
		// root, so the relaunch actually restarts the app.
		intent.addCategory("se.lanteno.dynapp.category.RELOAD");

		startActivity(intent);
		finish();
	}
}
