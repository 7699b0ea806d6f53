/*
 * Shows a single item in a popup cell. onCreateView starts a ContentLoader that fetches the items,
 * and its onResult passes them to showItem. showItem chooses the item by cell type, replaces the
 * content view's children with the built cell and binds it with "itembindings". The static
 * nextIndexes map is shared by every instance and keeps the ordered popups' positions across
 * openings.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ContentLoader;
import se.lanteno.dynapp.DynappResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.helpers.JsonUtils;

/**
 * Shows one item of its content in a popup cell ("layout.cell": popup-default, popup-image,
 * popup-image_title, popup-randomcontent or popup-orderedcontent) bound with "itembindings".
 * The random cell shows any item, the ordered cell the next item each time the popup opens;
 * the others show the selection, else the first item.
 */
public class PopupFragment extends DynappBaseFragment {

	/** Next item index of each ordered popup, kept while the app runs. */
	private static final Map<String, Integer> nextIndexes = new HashMap<String, Integer>();

	/**
	 * The base layout's content view; showItem clears it and adds the cell there.
	 */
	private ViewGroup popupContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		popupContainer = (ViewGroup) root.findViewById(AppResources.IdRes.content);

		// items may be null; showItem treats that as size 0.
		runInBackground(new ContentLoader<ContentArray>() {
			@Override
			public ContentArray load() {
				return getItemsContent();
			}

			@Override
			public void onResult(ContentArray items) {
				showItem(items);
			}
		});
		return root;
	}

	private void showItem(ContentArray items) {
		// The result may arrive after the fragment has lost its activity or before the container
		// exists.
		if (getActivity() == null || popupContainer == null) {
			return;
		}
		JSONObject config = getConfig();
		String cell = config != null ? JsonUtils.getStringByPath(config, "layout.cell") : null;
		if (cell == null || cell.length() == 0) {
			cell = "popup-default";
		}
		// Without a config the binder gets a null bindings array.
		ViewBinder bindings = new ViewBinder(config != null ? config.optJSONArray("itembindings") : null);

		ContentNode item = null;
		int size = items != null ? items.size() : 0;
		// nextInt(size) picks an index from 0 to size-1.
		if ("popup-randomcontent".equals(cell) && size > 0) {
			item = items.getItem(new Random().nextInt(size));
		} else if ("popup-orderedcontent".equals(cell) && size > 0) {
			// Joining the action name and parameter gives each ordered popup its own counter; a
			// null parameter becomes the text "null".
			String key = getAction().getActionName() + "/" + getAction().getParameter();
			Integer next = nextIndexes.get(key);
			// A stored index that has reached the size restarts at 0. For example, with 3 items,
			// 0, 1 and 2 are shown, then the stored 3 wraps to 0 and 1 is stored next. The same
			// happens when the items have shrunk.
			int index = next != null && next < size ? next : 0;
			nextIndexes.put(key, index + 1);
			item = items.getItem(index);
		} else {
			// With no selection and no items, item stays null and the cell is built with no
			// content.
			item = getAction().getSelectionContent();
			if (item == null && size > 0) {
				item = items.getItem(0);
			}
		}

		// Clearing first keeps repeated calls from stacking cells.
		popupContainer.removeAllViews();
		View cellView = UIBuilderFactory.getActionHandler(getActivity()).createView(getActivity(),
				popupContainer, cell, DynappResources.LayoutIds.popupdefault, bindings, item, null);
		popupContainer.addView(cellView);
	}

	public static class Factory implements ScreenProvider {

		@Override
		public Fragment createFragment(Action action) {
			return DynappBaseFragment.attachAction(new PopupFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DIALOG;
		}
	}
}
