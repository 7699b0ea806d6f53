/*
 * Builds a tab screen from a JSON list of menu entries read from the page context under the
 * fragment's content key. Entries whose action starts with "view-" and that the UI builder accepts
 * become pager tabs. Other entries the dispatcher can handle become options-menu items, and the
 * rest are logged and dropped. onCreate fills both lists before onCreateView passes the view list
 * to a new pager adapter and styles the tabs from config and theme. A theme change reloads both
 * lists and rebuilds the adapter, and each page change moves the parallax layout and closes the
 * soft keyboard.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.helpers.ColorUtils;
import se.lanteno.dynapp.menu.MenuEntry;
import se.lanteno.dynapp.parallax.ParallaxLayout;
import se.lanteno.dynapp.parallax.ParallaxTabView;
import se.lanteno.dynapp.view.DrawableFactory;
import se.lanteno.dynapp.view.DynappBaseFragment;

public class MainTabsFragment extends DynappBaseFragment implements ViewPager.OnPageChangeListener {
	private static final String LOG_TAG = MainTabsFragment.class.getSimpleName();
	private ViewPager viewPager;
	private DynappTabLayout tabLayout;
	/**
	 * Top padding taken from the layout itself, captured once in onCreateView, so
	 * afterInsetChanged adds only the current inset instead of stacking insets on top of each
	 * other.
	 */
	private int tabLayoutBasePaddingTop;

	private List<MenuEntry> viewTabs = new ArrayList<MenuEntry>();
	/**
	 * Dispatchable entries without a view- action, shown as options-menu items; an entry's index
	 * here plus 2 is its menu item id.
	 */
	private List<MenuEntry> menuTabs = new ArrayList<MenuEntry>();

	private ParallaxLayout parallaxLayout2;
	private ParallaxTabView parallaxTabView;

	public static class MainTabsFragmentFactory implements ScreenProvider {
		@Override
		public Fragment createFragment(Action action) {
			return newInstance(action);
		}

		public MainTabsFragment newInstance(Action action) {
			MainTabsFragment fragment = new MainTabsFragment();
			fragment = (MainTabsFragment)DynappBaseFragment.attachAction(fragment, action);
			return fragment;
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.MASTER;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The lists must be loaded here, because the options menu is requested only when at least
		// one non-view entry exists.
		isDirty();

		if (!menuTabs.isEmpty()) {
			setHasOptionsMenu(true);
		}
	}

	/**
	 * Clears and refills viewTabs and menuTabs from the page config. An entry needs a non-null
	 * action the dispatcher can handle, and a view- action also needs the UI builder to accept it;
	 * a rejected view- entry is dropped, not moved to the menu. Any failure while reading or
	 * parsing is logged, which keeps only the entries added before it, or none.
	 */
	private void isDirty() {
		viewTabs.clear();
		menuTabs.clear();
		try {
			final String contentKey = resolveContentKey();
			final String strValue = getPageContext().readVerifiedString(contentKey);
			final JSONArray items = new JSONArray(strValue);
			List<MenuEntry> menuItems = MenuEntry.parseList(getActivity(), items);
			for (MenuEntry item : menuItems) {
				if (item.getAction() != null && ActionDispatcherFactory.getActionHandler(getActivity()).canHandleKey(getActivity(), item.getAction())) {
					if (item.getAction().startsWith("view-")) {

						if (UIBuilderFactory.getActionHandler(getActivity()).handleAction(getActivity(), item.getAction())) {
							viewTabs.add(item);
						} else {
							Log.w(LOG_TAG, "Hiding unknown view " + item.getAction());
						}
					} else {
						menuTabs.add(item);
					}
				} else {
					Log.w(LOG_TAG, "Ignoring " + item.getTitle() + ", " + item.getAction());
				}
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Failed to load configuration", ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup scrollContainer = (ViewGroup) v.findViewById(AppResources.IdRes.content);
		// With attachToRoot true, inflate returns the content container, so the pager and tab
		// views are looked up inside it.
		View tabsView = inflater.inflate(AppResources.LayoutIds.tabs, scrollContainer, true);

		parallaxTabView = (ParallaxTabView) tabsView.findViewById(AppResources.IdRes.parallaxTabView);
		viewPager = (ViewPager) tabsView.findViewById(AppResources.IdRes.viewPager);
		viewPager.addOnPageChangeListener(this);
		tabLayout = (DynappTabLayout) tabsView.findViewById(AppResources.IdRes.pageIndicator);
		tabLayoutBasePaddingTop = tabLayout.getPaddingTop();

		// Looked up on the fragment's whole view rather than the tabs layout, and may be null,
		// which onPageSelected checks for.
		parallaxLayout2 = (ParallaxLayout) v.findViewById(AppResources.IdRes.parallaxLayout);

		getStateJson();

		return configureContainer(v);
	}

	/**
	 * Only "scrollable" selects scrollable mode and only "center" selects centred gravity. Any
	 * other value, an empty one or a missing config gives fixed mode with fill gravity. This needs
	 * the views found in onCreateView and runs again after a theme change.
	 */
	private void getStateJson() {
		final String tabmode;
		final String tabgravity;
		if (getConfig() != null) {
			tabmode = BindingResolver.resolveString(getActivity(), getConfig().optString("tabmode"), null);
			tabgravity = BindingResolver.resolveString(getContext(), getConfig().optString("tabgravity"), null);
		} else {
			tabmode = null;
			tabgravity = null;
		}

		tabLayout.setTabMode("scrollable".equals(tabmode) ? DynappTabLayout.MODE_SCROLLABLE : DynappTabLayout.MODE_FIXED);
		tabLayout.setTabGravity("center".equals(tabgravity) ? DynappTabLayout.GRAVITY_CENTER : DynappTabLayout.GRAVITY_FILL);

		viewPager.setAdapter(new TabPagerAdapter(getActivity(), getChildFragmentManager(), viewTabs, parallaxLayout2));
		// Runs after setAdapter so the tab layout links to the new adapter, and loadConfig runs
		// last so colors and icons reach the resulting tabs.
		tabLayout.setupWithViewPager(viewPager);

		loadConfig();
	}

	private void loadConfig() {
		ThemeResources themeHelper = getBindingHelper();
		// Both text colors come from the one tabText color: the selected tab is fully opaque
		// (alpha 255) and unselected tabs use alpha 179, about 70 percent.
		int selectedColor = ColorUtils.withAlpha(themeHelper.getColorOrDefault("tabText"), 255);
		int unselectedColor = ColorUtils.withAlpha(themeHelper.getColorOrDefault("tabText"), 179);
		tabLayout.setBackgroundColor(themeHelper.getColorOrDefault("tabBackground"));
		tabLayout.setTabTextColors(unselectedColor, selectedColor);
		tabLayout.setSelectedTabIndicatorColor(themeHelper.getColorOrDefault("tabMarker"));
		final List<Drawable> drawables = loadContentProvider();
		tabLayout.setTabIcons(drawables, unselectedColor, selectedColor);
	}

	/**
	 * Asks the adapter for one 24 dp square icon per page when it implements DrawableFactory.
	 * Otherwise it returns null, and an empty pager gives an empty list.
	 */
	private List<Drawable> loadContentProvider() {
		PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null || !(adapter instanceof DrawableFactory)) {
			return null;
		}

		final List<Drawable> drawables = new ArrayList<Drawable>();

		for (int i = 0; i < adapter.getCount(); i++) {
			final DrawableFactory drawableFactory = (DrawableFactory) adapter;
			final int dimension = ViewUtils.dpToPx(getContext(), 24);
			final Drawable d = drawableFactory.createDrawable(i, dimension, dimension);
			drawables.add(d);
		}

		return drawables;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (viewPager != null) {
			outState.putParcelable("pagerState", viewPager.onSaveInstanceState());
		}
	}

	@Override
	public void onThemeUpdated(String theme) {
		super.onThemeUpdated(theme);

		isDirty();
		getStateJson();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// ids of the menu entries for non-view tabs start at 2
		for (int n = 0; n < menuTabs.size(); n++) {
			final MenuEntry item = menuTabs.get(n);
			// Skipping ids that already exist keeps repeated menu creation from adding the same
			// entry twice.
			if (menu.findItem(n + 2) == null) {
				menu.add(0, n + 2, 0, item.getTitle());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Maps a menu id back to its entry, so id 3 gives index 1. Ids below 2 or past the end of
		// menuTabs go to the base class.
		final int itemId = item.getItemId() - 2;
		if (itemId >= 0 && itemId < menuTabs.size()) {
			final MenuEntry menuItem = menuTabs.get(itemId);
			menuItem.canExecute(getActivity(), getDisplayMode());
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// ParallaxLayout

	@Override
	protected boolean usesParallax() {
		return true;
	}

	@Override
	protected ViewGroup getScrollContainer() {
		return parallaxTabView;
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {

	}

	@Override
	public void onPageSelected(int i) {
		if (parallaxLayout2 != null) {
			parallaxLayout2.setScrollPage(i);
		}

		// Hides the soft keyboard for the focused view so typing begun on one page does not stay
		// open over the next.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getContext() instanceof FragmentActivity) {
			View currentFocus = ((FragmentActivity)getContext()).getCurrentFocus();
			if (currentFocus != null) {
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	@Override
	protected void afterInsetChanged() {
		// Moves the tabs below the top inset by adding it to the layout's original top padding.
		tabLayout.setPadding(tabLayout.getPaddingLeft(), tabLayoutBasePaddingTop + getInset(), tabLayout.getPaddingRight(), tabLayout.getPaddingBottom());
	}

}
