/*
 * Adds a themed SearchView to an options menu and forwards its query and close events to a filter
 * listener wrapping a Filterable. The constructor inflates the menu and tints the widget;
 * setFilterable can come later and binds the listener then, applying any query already typed.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;

import se.lanteno.dynapp.AppResources.IdRes;
import se.lanteno.dynapp.AppResources.MenuIds;
import se.lanteno.dynapp.ThemeResources;

public class SearchMenuHelper {

	/**
	 * Stays null until setFilterable is called.
	 */
	private SearchFilterListener filter;

	private SearchView searchView = null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SearchMenuHelper(Menu menu, Activity activity, ThemeResources theme) {

		activity.getMenuInflater().inflate(MenuIds.list_search, menu);
		searchView = (SearchView) menu.findItem(IdRes.action_search).getActionView();
		bindListeners();
		applySearchTint(theme);
	}

	/**
	 * The search button, the close button and the text, including its hint, all take the theme's
	 * title colour.
	 */
	private void applySearchTint(ThemeResources theme) {
		final int color = theme.getColorOrDefault("title");

		ImageView imageItem = (ImageView) searchView.findViewById(IdRes.search_button);
		imageItem.setColorFilter(color);

		imageItem = (ImageView) searchView.findViewById(IdRes.search_close_btn);
		imageItem.setColorFilter(color);

		EditText editItem = (EditText) searchView.findViewById(IdRes.search_src_text);
		editItem.setHintTextColor(color);
		editItem.setTextColor(color);
	}

	/**
	 * When called from the constructor, filter is still null, so nothing is bound until
	 * setFilterable runs.
	 */
	private void bindListeners() {
		if (filter != null) {
			// A query already present is applied at once, so the filtered list matches the visible
			// text.
			String initValue = searchView.getQuery().toString();
			if (!TextUtils.isEmpty(initValue)) {
				filter.applyFilter(initValue);
			}
			searchView.setOnQueryTextListener(filter);
			searchView.setOnCloseListener(filter);
		}
	}

	/**
	 * Replaces any earlier listener with one wrapping the new target and rebinds it if the view
	 * exists.
	 */
	public void setFilterable(Filterable target) {
		filter = new SearchFilterListener(target);
		if (searchView != null) {
			bindListeners();
		}
	}
}
