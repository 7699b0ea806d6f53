/*
 * Shows a bottom navigation bar whose tabs come from a JSON list of menu entries, and displays the
 * selected entry's screen in a child fragment container. loadItems fills primaryItems, and when
 * there are more than five entries it moves every entry from the fifth onward into excessItems.
 * populateMenu gives the primary tabs ids 0, 1, 2 and so on, and adds a "more" tab with id 13 that
 * opens a MenuListFragment. Each screen is placed under the same random fragmentTag so the current
 * child can be found again. With the config flag containednavigation set, screens opened from
 * actions stack on the child back stack, which check() and handleCommand unwind, while a tab tap
 * clears that stack first.
 */
package se.lanteno.dynapp.view.tab;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.menu.MenuEntry;
import se.lanteno.dynapp.view.DynappBaseFragment;
import se.lanteno.dynapp.view.IndexListener;

public class BottomTabFragment extends DynappBaseFragment
	implements BottomNavigationView.OnNavigationItemSelectedListener
{
	/**
	 * Local broadcast action that navigationReceiver listens for. The sender puts the Action to
	 * open in the "action" extra, as MenuListFragment.onItemClick does.
	 */
	public static final String NAVIGATION_ACTION =
		BottomTabFragment.class.getName() + ".EXCESS_NAVIGATION";

	private BottomNavigationView bottomNavigation;

	/**
	 * The last value from getInset(), handed to each screen that implements IndexListener.
	 */
	private int selectedIndex;
	/**
	 * Read from the config flag containednavigation. When true, non-tab screens go on the child
	 * back stack and onBackPressed returns true.
	 */
	private boolean containedNavigation;

	/**
	 * The last action shown. It is saved in onSaveInstanceState and reopened in onCreateView so
	 * the same screen returns after re-creation.
	 */
	private Action currentAction;

	private final List<MenuEntry> primaryItems = new ArrayList<MenuEntry>();
	private final List<MenuEntry> excessItems = new ArrayList<MenuEntry>();

	/**
	 * Random for each instance, so findFragmentByTag finds only this fragment's current child
	 * screen.
	 */
	private final String fragmentTag = UUID.randomUUID().toString();

	private BroadcastReceiver navigationReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Action action = intent.getParcelableExtra("action");
			if (action != null)
			{
				// Actions from the more list open as non-tab navigation, so they go on the back
				// stack when contained navigation is on.
				openAction(action);
			}
		}
	};

	@Override
	public void onThemeUpdated(String theme)
	{
		super.onThemeUpdated(theme);
		// Rebuilds the tabs for the new theme and returns to the first tab. containedNavigation is
		// refreshed only afterwards, so this navigateTo(0) still runs under the previous flag.
		loadItems();
		populateMenu();
		navigateTo(0);

		updateContainedNavigation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadItems();
	}

	@Override
	public boolean onBackPressed()
	{
		return containedNavigation;
	}

	@Override
	public boolean handleAction(Action action)
	{
		// Every action is accepted and opened as non-tab navigation.
		openAction(action);
		return true;
	}

	@Override
	public boolean handleCommand(String topic)
	{
		// Without contained navigation the method returns false at once.
		if (containedNavigation)
		{
			FragmentManager fm = getChildFragmentManager();
			Fragment fragment = fm.findFragmentByTag(fragmentTag);

			// Stops at the first child whose view id equals topic, at a child that is not a
			// DynappBaseFragment, or when getBackStackEntryCount() reports zero.
			while (fragment != null && fragment instanceof DynappBaseFragment)
			{
				final String fragmentTopic = ((DynappBaseFragment)fragment).getViewId();
				if (TextUtils.equals(topic, fragmentTopic))
				{
					return true;
				}
				else if (fm.getBackStackEntryCount() > 0)
				{
					// Pops one screen and then checks the child now shown under fragmentTag. For
					// example, with two screens stacked above the topic's screen, two pops bring
					// it back and the method returns true.
					fm.popBackStackImmediate();
					fragment = fm.findFragmentByTag(fragmentTag);
				}
				else
				{
					fragment = null;
				}
			}
		}

		return false;
	}

	private void loadItems()
	{
		// Both lists are cleared first because this also runs on theme updates.
		primaryItems.clear();
		excessItems.clear();

		try
		{
			String contentKey = null;
			String jsonContent = null;

			try
			{
				// Content stored under the resolved key is preferred. A missing key or a read
				// failure falls back to getContentString().
				contentKey = resolveContentKey();
				if (contentKey != null)
				{
					jsonContent = getPageContext().readVerifiedString(contentKey);
				}
			}
			catch (IOException e)
			{
				timber.log.Timber.d(e, "Could not read data item");
			}

			jsonContent = jsonContent == null ? getContentString() : jsonContent;
			JSONArray jsonArray = new JSONArray(jsonContent);

			primaryItems.addAll(MenuEntry.parseList(getActivity(), jsonArray));
			// With more than five entries, indices 0 to 3 stay as tabs and the rest move to
			// excessItems. For example, 7 entries give 4 tabs, the more tab and 3 list rows, while
			// exactly five entries all stay as tabs.
			if (primaryItems.size() > 5)
			{
				// subList is a view of primaryItems, so it is copied into excessItems before
				// removeAll changes the backing list.
				List<MenuEntry> subList = primaryItems.subList(4, primaryItems.size());
				excessItems.addAll(subList);
				primaryItems.removeAll(excessItems);
			}
		}
		catch (JSONException e)
		{
			// On malformed JSON both lists stay empty, and navigateTo then shows nothing.
			timber.log.Timber.d(e, "Malformed content: " + resolveContentId());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The bar is inflated into the base view's content area; populateMenu and
		// applyNavigationColors need bottomNavigation set first.
		ViewGroup contentArea = (ViewGroup)v.findViewById(AppResources.IdRes.content);
		inflater.inflate(AppResources.LayoutIds.bottom_navigation, contentArea, true);
		bottomNavigation = (BottomNavigationView)contentArea.findViewById(AppResources.IdRes.bottom_navigation);
		bottomNavigation.setOnNavigationItemSelectedListener(this);

		populateMenu();

		applyNavigationColors();

		// A saved action restores the last screen; otherwise the first tab is shown.
		if (savedInstanceState != null && savedInstanceState.containsKey("currentAction"))
		{
			openAction((Action)savedInstanceState.getParcelable("currentAction"));
		}
		else
		{
			navigateTo(0);
		}

		// On first creation the flag is still false at this point, but there is no current child
		// yet, so the first screen is committed with commitNow() regardless of the flag.
		updateContainedNavigation();

		return configureContainer(v);
	}

	private void updateContainedNavigation()
	{
		if (getConfig() != null)
		{
			// A missing config or key counts as false.
			containedNavigation = getConfig().optBoolean("containednavigation", false);
		}
		else
		{
			containedNavigation = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentAction", currentAction);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Paired with the unregister in onPause(); the receiver is live only between the two calls.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(navigationReceiver,
			new IntentFilter(NAVIGATION_ACTION));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(navigationReceiver);
	}

	private void populateMenu()
	{
		// Clearing first lets this run again after loadItems without duplicating entries.
		bottomNavigation.getMenu().clear();
		int itemId = 0;
		// Icons are scaled so that their longer side is 24 dp, converted to pixels.
		int iconSize = ViewUtils.dpToPx(getContext(), 24);
		for (int i = 0; i < primaryItems.size(); i++)
		{
			MenuEntry item = primaryItems.get(i);
			Drawable drawable = loadIcon(item, iconSize);
			// The item id is the index in primaryItems, which navigateTo uses to find the entry
			// again.
			bottomNavigation.getMenu().add(0, itemId, 0,
				item.getTitle()).setIcon(drawable);

			itemId++;
		}

		if (excessItems.size() > 0)
		{
			String excessItemTitle = LocalizationManager.getInstance().getString2(
				AppResources.StringIds.button_more);
			// Id 13 is the fixed marker that navigateTo treats as the more list. Primary ids run
			// from 0 to at most 4, so they never reach it.
			bottomNavigation.getMenu().add(0, 13, 0, excessItemTitle).
				setIcon(AppResources.DrawableRes.ic_more_horizontal);
		}
	}

	private Drawable loadIcon(MenuEntry item, int size)
	{
		if (!TextUtils.isEmpty(item.getIcon()))
		{
			try
			{
				InputStream stream = getPageContext().openStream(item.getIcon());
				Bitmap bitmap;
				try
				{
					// The stream is closed in finally even if decoding throws.
					bitmap = BitmapFactory.decodeStream(stream);
				}
				finally
				{
					stream.close();
				}
				// decodeStream gives null for data it cannot decode, and the tab then gets no
				// icon.
				if (bitmap == null)
				{
					return null;
				}
				// Fits the longer side to size. For example, a 96x48 bitmap with size 72 gives a
				// factor of 0.75, so it becomes 72x36.
				double px = (double)size / Math.max(bitmap.getHeight(), bitmap.getWidth());
				bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()*px), (int)(bitmap.getHeight()*px), true);

				return new BitmapDrawable(getContext().getResources(), bitmap);
			}
			catch (IOException e)
			{
				// A failed read is only logged, and the menu item is added without an icon.
				timber.log.Timber.e(e, "Could not load icon.");
			}
		}

		return null;
	}

	private void applyNavigationColors()
	{
		ThemeResources resources = getBindingHelper();

		bottomNavigation.setBackgroundColor(resources.getColorOrDefault("tabBackground"));
		// Unchecked items use tabTint and the checked item uses tabTintSelected, for both text and
		// icons.
		int[][] state =
			new int[][] {
				new int[] { -android.R.attr.state_checked }, // unchecked
				new int[] { android.R.attr.state_checked } // checked
			};

		ColorStateList colorStateList = new ColorStateList(state,
			new int[] {
				resources.getColorOrDefault("tabTint"),
				resources.getColorOrDefault("tabTintSelected")
			});
		bottomNavigation.setItemTextColor(colorStateList);
		bottomNavigation.setItemIconTintList(colorStateList);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		// The id is either an index into primaryItems or 13 for the more list.
		navigateTo(item.getItemId());
		return true;
	}

	private void navigateTo(int itemId)
	{
		// With no entries loaded there is nothing to show, so a selection does nothing.
		if (primaryItems.size() < 1)
		{
			return;
		}

		if (13 == itemId)
		{
			// The more list gets this fragment's own action, so it reads the same content and
			// shows the entries past the first four.
			showFragment(MenuListFragment.newInstance(getAction()), true);
		}
		else
		{
			// Tab screens are passed navigation=true, so under contained navigation they clear the
			// back stack instead of being pushed onto it.
			showAction(primaryItems.get(itemId).
				buildAction(getActivity(), ScreenType.CONTAINED, ScreenType.CONTAINED), true);
		}
	}

	private void openAction(Action action)
	{
		showAction(action, false);
	}

	private void showAction(Action action, boolean navigation)
	{
		// currentAction is updated even when the handler returns no fragment and nothing new is
		// shown.
		showFragment(UIBuilderFactory.getActionHandler(getActivity()).getDialogFragment(action), navigation);
		currentAction = action;
	}

	private void clearBackStack()
	{
		FragmentManager fm = getChildFragmentManager();
		// The count is taken once, so the number of popBackStackImmediate() calls stays fixed while the manager
		// changes.
		int count = fm.getBackStackEntryCount();
		for (int i = 0; i < count; ++i)
		{
			fm.popBackStackImmediate();
		}
	}

	private void showFragment(Fragment fragment, boolean navigation)
	{
		// A null fragment shows nothing, but shift mode is still reapplied below.
		if (fragment != null)
		{
			FragmentManager fm = getChildFragmentManager();
			Fragment currentFragment = fm.findFragmentByTag(fragmentTag);

			// Under contained navigation a tab tap first pops all stacked screens, so the tab
			// starts from its own screen.
			if (currentFragment != null && containedNavigation && navigation)
			{
				clearBackStack();
			}

			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(AppResources.IdRes.bottom_navigation_target, fragment, fragmentTag);
			// With no current child, the first screen is committed at once with commitNow() so
			// findFragmentByTag sees it right away. It is never added to the back stack.
			if (currentFragment == null)
			{
				transaction.commitNow();
			}
			else
			{
				// Only non-tab screens under contained navigation are recorded, so check() can
				// return to the previous screen.
				if (containedNavigation && !navigation)
				{
					transaction.addToBackStack((String)null);
				}

				transaction.commit();
			}

			// A new screen receives the current index at once; afterInsetChanged updates the screen
			// already shown.
			if (fragment instanceof IndexListener)
			{
				((IndexListener)fragment).onIndexChanged(selectedIndex);
			}
		}

		// Runs on every call, even for a null fragment, and reapplies the non-shifting layout to
		// the bar's current items.
		disableShiftMode(bottomNavigation);
	}

	@Override
	public boolean check()
	{
		FragmentManager fm = getChildFragmentManager();
		// popBackStack here is asynchronous, unlike the immediate pops in handleCommand and
		// clearBackStack.
		if (containedNavigation && fm.getBackStackEntryCount() > 0)
		{
			fm.popBackStack();
			return true;
		}
		else
		{
			return super.check();
		}
	}

	@Override
	protected void afterInsetChanged()
	{
		// Stored even when isAdded() is false, so the next fragment shown still receives it.
		selectedIndex = getInset();

		// Looking up the child requires this fragment to be attached.
		if (isAdded())
		{
			FragmentManager fm = getChildFragmentManager();
			Fragment currentFragment = fm.findFragmentByTag(fragmentTag);
			if (currentFragment instanceof IndexListener)
			{
				((IndexListener)currentFragment).onIndexChanged(selectedIndex);
			}
		}
	}

	@SuppressLint("RestrictedApi")
	public static void disableShiftMode(BottomNavigationView view)
	{
		// The cast requires the bar's first child to be a BottomNavigationMenuView.
		BottomNavigationMenuView menuView = (BottomNavigationMenuView)view.getChildAt(0);
		try
		{
			// mShiftingMode is a private field of the support library's menu view, reached by
			// reflection. If it is missing, the error is logged and no item is changed.
			Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
			shiftingMode.setAccessible(true);
			shiftingMode.setBoolean(menuView, false);
			shiftingMode.setAccessible(false);

			// Changing the field alone does not update item views that already exist, so each item
			// is switched off individually.
			for (int i = 0; i < menuView.getChildCount(); i++)
			{
				BottomNavigationItemView item = (BottomNavigationItemView)menuView.getChildAt(i);

				item.setShiftingMode(false);
				// set once again checked value, so view will be updated
				//noinspection RestrictedApi
				item.setChecked(item.getItemData().isChecked());
			}

		}
		catch (NoSuchFieldException e)
		{
			timber.log.Timber.e(e, "Unable to get shift mode field");
		}
		catch (IllegalAccessException e)
		{
			timber.log.Timber.e(e, "Unable to change value of shift mode");
		}
	}

	/**
	 * Screen provider that builds a BottomTabFragment carrying the given action and reports it as
	 * a MASTER screen.
	 */
	public static class TabFragmentFactory implements ScreenProvider
	{
		@Override
		public Fragment createFragment(Action action)
		{
			return DynappBaseFragment.attachAction(new BottomTabFragment(), action);
		}

		@Override
		public ScreenType getScreenType()
		{
			return ScreenType.MASTER;
		}
	}
}
