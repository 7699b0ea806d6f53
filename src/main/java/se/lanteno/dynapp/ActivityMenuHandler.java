package se.lanteno.dynapp;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Activity call-backs.
 */
public interface ActivityMenuHandler {
	/**
	 * Handles creation of the options menu.
	 */
	boolean onCreateMenu(Activity activity, Menu menu);
	
	/**
	 * Handles selection of an options menu item.
	 */
	boolean onMenuItemSelected(Activity activity, MenuItem item);
	
	/**
	 * Handles an activity event.
	 */
	boolean onActivity(Activity activity);
}
