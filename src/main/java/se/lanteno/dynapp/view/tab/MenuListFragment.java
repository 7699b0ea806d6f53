/*
 * Lists the menu entries that did not fit as bottom tabs and sends the chosen one back to
 * BottomTabFragment by local broadcast. It reads the same menu content and drops the first four
 * entries, which BottomTabFragment shows as tabs when it has more than five. The rest are bound to
 * a ListView through MenuItemAdapter. A tap builds a contained action for the entry and broadcasts
 * it with NAVIGATION_ACTION. The tab fragment's receiver, registered only while it is resumed,
 * then opens it.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.menu.MenuEntry;
import se.lanteno.dynapp.menu.MenuItemAdapter;
import se.lanteno.dynapp.view.DynappBaseFragment;

public class MenuListFragment extends DynappBaseFragment implements AdapterView.OnItemClickListener
{
	private ListView listView;
	/**
	 * loadItems replaces this list rather than filling it, so the adapter must be created after
	 * onCreate, as onCreateView does.
	 */
	private List<MenuEntry> items = new ArrayList<MenuEntry>();

	public static Fragment newInstance(Action action)
	{
		MenuListFragment fragment = new MenuListFragment();
		return attachAction(fragment, action);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadItems();
	}

	private void loadItems()
	{
		items.clear();
		try
		{
			// Unlike BottomTabFragment, there is no fallback to inline content; a read or parse
			// failure is logged and leaves the list empty.
			String contentKey = resolveContentKey();
			items = MenuEntry.parseList(getActivity(),
				new JSONArray(getPageContext().readVerifiedString(contentKey)));

			// Remove the first 4 items, because they are at the bottom anyway.
			items.subList(0, 4).clear();
		}
		catch (JSONException e)
		{
			timber.log.Timber.d(e, "Malformed content.");
		}
		catch (IOException e)
		{
			timber.log.Timber.d(e, "Could not read data item");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(AppResources.LayoutIds.listmenu, container, false);
		listView = (ListView) fragmentView.findViewById(AppResources.IdRes.menu);
		// The adapter is given the same items list, so positions in onItemClick index entries
		// directly.
		listView.setAdapter(new MenuItemAdapter(getContext(), getPageContext(), items,
			AppResources.LayoutIds.menurow, "menuBackground", "menuTitle", "menuSubtitle",
			"stretch_y_tile_x", "menuTitle", "menuSubtitle", 48));
		listView.setOnItemClickListener(this);
		applyInset(listView);
		return fragmentView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Intent intent = new Intent(BottomTabFragment.NAVIGATION_ACTION);
		// The action is sent to the tab fragment instead of being opened here, so it shows in the
		// tab's container and can go on its back stack.
		intent.putExtra("action", items.get(position).
			buildAction(getContext(), ScreenType.CONTAINED, ScreenType.CONTAINED));

		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	@Override
	protected void afterInsetChanged()
	{
		applyInset(listView);
	}
}
