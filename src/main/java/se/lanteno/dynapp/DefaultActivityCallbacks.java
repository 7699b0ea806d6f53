/*
 * An ActivityMenuHandler whose three callbacks each return false and do nothing with the activity,
 * menu or item. Subclasses can override only the callbacks they need.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Default implementation callbacks that handles no events
 */
public class DefaultActivityCallbacks implements ActivityMenuHandler
{
  @Override
  public boolean onCreateMenu(Activity activity, Menu menu) {
    return false;
  }

  @Override
  public boolean onActivity(Activity activity) {
    return false;
  }

  @Override
  public boolean onMenuItemSelected(Activity activity, MenuItem item) {
    return false;
  }

}
