/*
 * Receives a deep-link intent and passes its URI to DeepLinkHandler. It then starts the app's
 * launch activity in a new task and finishes immediately, so it does not stay on the back stack.
 */
package se.lanteno.dynapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class URLSchemeActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PackageManager pm = this.getBaseContext().getPackageManager();
		Intent mainIntent = pm.getLaunchIntentForPackage(this.getBaseContext().getPackageName());
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// hand the incoming uri over before starting the main activity
		DeepLinkHandler.handleUri(this.getIntent().getData());
		this.startActivity(mainIntent);

		this.finish();
	}
}
