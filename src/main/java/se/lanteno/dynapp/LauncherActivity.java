package se.lanteno.dynapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import se.lanteno.dynapp.statistics.StatisticsTracker;

/**
 * Entry activity: tracks opens from push notifications, avoids stacking a second main instance,
 * shows the splash screen and starts BootstrapTask.
 */
public class LauncherActivity extends Activity {
	private static final String TAG = LauncherActivity.class.getSimpleName();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Opened from a notification?
		if (intent.getBooleanExtra("se.lanteno.dynapp.OPENFROMNOTIFICATION", false)) {
			String notificationId = intent.getStringExtra("se.lanteno.dynapp.PUSH_NOTIFICATION_ID");
			// Tracked before the task-root check, so a push open is counted even if this instance
			// finishes right away.
			StatisticsTracker.getInstance(this).track("push-opened", notificationId);

		}

		// There's some special magic around the normal android.intent.category.LAUNCHER and
		// android.intent.action.MAIN intent.  If the main activity was totally
		// dead when the user launcher a new one, Android will actually call with the right
		// category and action.  The first thing we want to check then is if we are the actual task
		// root Activity.  If we are, then that means that this is the first time the app ever started.
		// If the Application is already running and a user clicks on the icon, this intent will still
		// get called (since it's the same Intent used to launch this activity in the first place).
		// Therefore, if we're not the root of the Task, then we just want to finish so that we
		// do not create a new instance of the main activity.  If we DID create a new instance, then
		// the original instance would be covered up.  When the user presses "Back",
		// 2 of the main Activities would need to be passed through before the user was taken back to the
		// original screen they were on.


		if (!this.isTaskRoot()) {
			// Finishes only when not the task root, not a RELOAD, and the intent is a plain
			// launcher MAIN intent without FLAG_ACTIVITY_CLEAR_TASK. Any other intent continues
			// startup even when not the root.
			final String intentAction = intent.getAction();
			// in some cases, the root has been finished but android still delivers the intent.
			// so then we should not finish.
			if (!(
					// is it a reload? is so, then we should not finish
					intent.hasCategory("se.lanteno.dynapp.category.RELOAD") ||
							!(
									intent.hasCategory(Intent.CATEGORY_LAUNCHER)
											&& intentAction != null
											&& intentAction.equals(Intent.ACTION_MAIN)
											&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0
							)
			)
			    ) {
				Log.w(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		setContentView(DynappResources.LayoutIds.splash);

		// initialistion
		DynappEnvironment.initialize(this);

		// Runs after the splash layout is set and DynappEnvironment is initialised.
		BootstrapTask t = new BootstrapTask(this);
		t.execute();
	}

}
