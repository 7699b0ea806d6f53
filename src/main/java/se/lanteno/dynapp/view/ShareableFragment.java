/*
 * Adds a share item to the options menu when the fragment is standalone and isShareable returns
 * true. Tapping it starts the chooser built by setShareIntent; until an intent is set, the
 * selection goes to the superclass. isDirty is called right after the item is inflated.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.MenuIds;
import se.lanteno.dynapp.AppResources.StringIds;
import se.lanteno.dynapp.helpers.ViewUtils;

/**
 * Base fragment class which supports sharing.
 */
public abstract class ShareableFragment extends DynappBaseFragment {

	private Intent shareIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers an options menu only under the same condition used for inflating the share
		// item.
		if(isStandalone() && isShareable()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if(isStandalone() && isShareable()) {
			inflater.inflate(MenuIds.share, menu);
			ViewUtils.tintMenuItem(getBindingHelper(), menu.findItem(IdRes.menu_item_share));
			// Subclasses are told the share item now exists.
			isDirty();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;
        // Without a share intent, the share item falls through to the superclass handler.
        if (item.getItemId() == IdRes.menu_item_share && shareIntent != null) {
            startActivity(this.shareIntent);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

		return ret;
	}

	/**
	 * Wraps the given intent in a chooser titled with the localized share_with string.
	 */
	protected void setShareIntent(Intent shareIntent) {
        this.shareIntent = Intent.createChooser(shareIntent, LocalizationManager.getInstance().getString(StringIds.share_with));
	}

	/**
	 * Called once the share menu item has been added.
	 */
	abstract protected void isDirty();

	protected boolean isShareable() {
		return true;
	}
}
