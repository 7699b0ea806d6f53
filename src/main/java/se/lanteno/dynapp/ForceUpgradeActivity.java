/*
 * Holds the user on a mandatory upgrade screen that moves between download, progress, install and
 * failure states. The version and download URL come from the starting intent. The button installs
 * an APK already stored for that version, opens a market: link, or asks the upgrade service to
 * download. While the screen is resumed, a local broadcast receiver updates it from progress,
 * availability and failure events. It finishes once the app's own package is reported as replaced.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import se.lanteno.dynapp.helpers.FormatUtils;
import se.lanteno.resources.AppResources;

public class ForceUpgradeActivity extends Activity {

	private static final String TAG = ForceUpgradeActivity.class.getSimpleName();

	/**
	 * Static flag that is true only between onResume and onPause of an instance.
	 */
	protected static boolean isActivityResumed;

	private Button actionButton;
	private TextView progressLabel;
	private ProgressBar progressBar;
	private TextView messageView;
	private TextView titleView;
	private TextView appNameView;
	private String version;
	private String downloadUrl;


	/**
	 * Registered in onResume and unregistered in onPause, so events are applied only while the
	 * screen is in the foreground.
	 */
	private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("se.lanteno.dynapp.DownloadingUpgrade")) {
				actionButton.setVisibility(View.GONE);
				int progress = intent.getIntExtra("se.lanteno.dynapp.progress", 0);
				int total = intent.getIntExtra("se.lanteno.dynapp.total", -1);

				progressBar.setVisibility(View.VISIBLE);

				// A total of -1, the default when the extra is absent, means the size is unknown,
				// so the bar spins without a label. For example, progress 512000 of total 1024000
				// sets max to 1024000, shows the bar half full and labels both values as formatted
				// bytes.
				if (total == -1) {
					progressBar.setIndeterminate(true);
				} else {
					progressLabel.setVisibility(View.VISIBLE);
					progressLabel.setText(FormatUtils.formatBytes(progress) + " / " + FormatUtils.formatBytes(total));
					progressBar.setIndeterminate(false);
					progressBar.setMax(total);
					progressBar.setProgress(progress);

				}

			} else if (action.equals("se.lanteno.dynapp.UpgradeAvailable")) {
				showInstallState();
			} else if (action.equals("se.lanteno.dynapp.UpgradeFailed")) {
				showUpgradeFailed(intent);
			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				Uri data = intent.getData();
				// Compares the package name with the full data URI text. On a match, the optional
				// follow-up intent from the starting intent is launched, and this screen closes
				// either way.
				if (ForceUpgradeActivity.this.getPackageName().equals(data.toString())) {
					Intent upgraded = ForceUpgradeActivity.this.getIntent().getParcelableExtra("se.lanteno.dynapp.UpgradedDoneIntent");
					if (upgraded != null) {
						try {
							ForceUpgradeActivity.this.startActivity(upgraded);
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "Could not start activity from intent: " + e.getMessage(), e);
						}
					}
					ForceUpgradeActivity.this.finish();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutResources.force_upgrade_activity);
		actionButton = (Button) findViewById(AppResources.IdResources.button);
		progressBar = (ProgressBar) findViewById(AppResources.IdResources.progress);
		progressLabel = (TextView) findViewById(AppResources.IdResources.progress_label);
		titleView = (TextView) findViewById(AppResources.IdResources.title);
		messageView = (TextView) findViewById(AppResources.IdResources.message);
		appNameView = (TextView) findViewById(AppResources.IdResources.appName);

		actionButton.setText(LocalizationManager.getInstance().getString(AppResources.StringResources.button_download));
		titleView.setText(LocalizationManager.getInstance().getString(AppResources.StringResources.force_upgrade_title));
		messageView.setText(LocalizationManager.getInstance().getString(AppResources.StringResources.force_upgrade_message));
		appNameView.setText(getApplicationInfo().loadLabel(getPackageManager()));

		Intent intent = getIntent();

		version = intent.getStringExtra("se.lanteno.dynapp.Version");
		downloadUrl = intent.getStringExtra("se.lanteno.dynapp.DownloadUrl");
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// then the button has been clicked...
				// check if we are upgrading
				if (UpgradeService.upgrading) {
					// A second tap during a running download does nothing beyond logging.
					Log.d(TAG, "Already downloading");
				} else {
					File file = UpgradeHelper.getApkFile(ForceUpgradeActivity.this, version);
					// An APK already saved for this version is installed directly instead of being
					// downloaded again.
					if (file.exists()) {
						Intent i = UpgradeHelper.createInstallIntent(ForceUpgradeActivity.this, file);
						ForceUpgradeActivity.this.startActivity(i);
					} else {
						// check if download or install
						// is it a market://
						Uri uri = Uri.parse(downloadUrl);
						// The button is hidden and a spinner shown before branching, so both the
						// store path and the download path leave the screen busy.
						actionButton.setVisibility(View.GONE);
						// to downlading, just is case..
						progressBar.setIndeterminate(true);
						progressBar.setVisibility(View.VISIBLE);
						// market: links are handed to whichever app handles them. Anything else
						// goes to the upgrade service, whose broadcasts then update this screen.
						if (uri.getScheme().equals("market")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(uri);
							ForceUpgradeActivity.this.startActivity(intent);
						} else {
							Log.d(TAG, "Requesting download");
							UpgradeHelper.startUpgradeService(ForceUpgradeActivity.this, ForceUpgradeActivity.this.downloadUrl, ForceUpgradeActivity.this.version);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered before the state check, so any broadcast from this point on
		// updates the state set up below.
		LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver, createReceiverFilter());
		isActivityResumed = true;

		// If a download is still running, the bar becomes determinate and waits for the next
		// progress broadcast to set its values.
		if (UpgradeService.upgrading) {
			actionButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(false);
		} else {
			// okay, lets check the file...
			File file = UpgradeHelper.getApkFile(this, version);

			// With no download running, the stored APK decides the state: present shows install,
			// absent shows download.
			if (file.exists()) {
				showInstallState();
			} else {
				showDownloadState();
			}
		}
	}

	private void showDownloadState() {
		actionButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		progressLabel.setVisibility(View.GONE);
		actionButton.setText(LocalizationManager.getInstance().getString(AppResources.StringResources.button_download));

	}

	/**
	 * The retry button reuses the same click handler, so a retry repeats the stored-file check and
	 * then the download.
	 */
	private void showUpgradeFailed(Intent intent) {
		progressLabel.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		actionButton.setText(LocalizationManager.getInstance().getString(AppResources.StringResources.button_retry));
		actionButton.setVisibility(View.VISIBLE);
		// Replaces the message with the failure text carried in the broadcast.
		messageView.setText(intent.getStringExtra("se.lanteno.dynapp.message"));

	}

	private void showInstallState() {
		progressLabel.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		actionButton.setText(LocalizationManager.getInstance().getString(AppResources.StringResources.upgrade_install_title));
		actionButton.setVisibility(View.VISIBLE);

	}

	private IntentFilter createReceiverFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("se.lanteno.dynapp.DownloadingUpgrade");
		filter.addAction("se.lanteno.dynapp.UpgradeFailed");
		filter.addAction("se.lanteno.dynapp.UpgradeAvailable");
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		return filter;
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Clears the flag before unregistering, mirroring the order in onResume.
		isActivityResumed = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
	}
}
