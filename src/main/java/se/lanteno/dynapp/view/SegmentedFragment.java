/*
 * Builds a screen whose pages come from the "views" array of the configuration, keeping only
 * entries whose "action" key the action handler can handle. onCreateView first fills a ViewPager
 * through SegmentPagerAdapter, then puts one radio button per page into the action bar's custom
 * view. Button clicks move the pager and onPageSelected checks the matching button, so the two
 * stay in step by position. Menu entries come from a "menu" array, given inline or read from a
 * file, and check is passed to the current page's fragment when it implements ConditionCheck.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.ActionHandler2;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ConditionCheck;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.menu.MenuEntry;
import se.lanteno.dynapp.views.IconButton;
import se.lanteno.dynapp.views.SegmentedRadioGroup;

/**
 * Shows a segmented control in the toolbar and a view pager with one page per configured view.
 */
public class SegmentedFragment extends DynappBaseFragment implements ViewPager.OnPageChangeListener {

	private static final String TAG = SegmentedFragment.class.getSimpleName();

	private ViewPager viewPager;

	/**
	 * Set by setupPager during onCreateView; check reads it to find the fragment on the current
	 * page.
	 */
	private SegmentPagerAdapter pagerAdapter;

	@Override
	public void onPageScrolled(int step, float positionOffset, int positionOffsetPixels) {
		// Do nothing
	}

	@Override
	public void onPageSelected(int page) {

		// Each change is made only when the state differs, so a page change started by a button
		// click leaves the already matching pager and button alone.
		if (viewPager.getCurrentItem()!=page) {
			viewPager.setCurrentItem(page, true);
		}

		if (segmentedControl!=null) {
			// Child index equals page because setupSegmentedControl adds one button per resolved
			// view, in the same order the pager uses.
			RadioButton rb = (RadioButton) segmentedControl.getChildAt(page);
			if (!rb.isChecked()) {
				rb.setChecked(true);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Stays null until setupSegmentedControl finds at least one resolved view, which is why
	 * onPageSelected checks it.
	 */
	private SegmentedRadioGroup segmentedControl;

	/**
	 * Filled by onCreateOptionsMenu; a list position plus one is the id of the matching menu item.
	 */
	private List<MenuEntry> menuItems;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		JSONObject config = getConfig();

		if (config==null) {
			return;
		}

		// "menu" is tried first as an inline array; if it is not one, it is read as a string
		// naming a file whose text is parsed as the array. A missing key, a file that is not an
		// array or an unreadable file leaves the menu without these entries.
		JSONArray menuConfig = null;

		try {
			menuConfig = config.getJSONArray("menu");
		} catch (JSONException e) {
			try {
				String url = config.getString("menu");
				String json = getPageContext().readVerifiedString(url);
				menuConfig = new JSONArray(json);
			} catch (JSONException e1) {
				return;
			} catch (IOException e1) {
				Log.e(TAG, "Could not load menu from file", e1);
				return;
			}

		}



		menuItems = MenuEntry.parseList(getActivity(), menuConfig);

		// A binder with no bindings, used only for loadDrawable; its state is the action's
		// affinity, whereas the segment buttons use the display mode.
		ViewBinder viewBinder = new ViewBinder(new ArrayList<>());
		viewBinder.setState(getAction().getAffinity());

		for (int ii=0; ii<menuItems.size(); ii++) {

			MenuEntry mi = menuItems.get(ii);
			// Ids start at 1, so the third entry (list position 2) gets id 3;
			// onOptionsItemSelected subtracts 1 to get back to position 2.
			MenuItem menuItem = menu.add(Menu.NONE, ii+1, Menu.NONE, mi.getTitle());

			try {
				menuItem.setIcon(viewBinder.loadDrawable(getActivity(), mi.getIcon()));
			} catch (IOException e) {
				Log.e(TAG, "Could not load icon for item: " + mi, e);
			}

			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Undoes the +1 offset from onCreateOptionsMenu; any id that does not map into menuItems
		// falls through to the superclass.
		int stackPosition = item.getItemId()-1;

		if (menuItems==null || stackPosition<0 || stackPosition>=menuItems.size()) {
			return super.onOptionsItemSelected(item);
		} else {
			MenuEntry menuItem = menuItems.get(stackPosition);
			// Whatever canExecute returns is what gets reported as handled.
			return menuItem.canExecute(getActivity(), getDisplayMode());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup fragmentContentView = (ViewGroup) fragmentView.findViewById(AppResources.IdRes.content);

		View ll = inflater.inflate(AppResources.LayoutIds.segments, fragmentContentView, true);
		viewPager = (ViewPager) ll.findViewById(AppResources.IdRes.viewPager);

		// Paired with viewPager.removeOnPageChangeListener(this) in onDestroyView().
		viewPager.addOnPageChangeListener(this);

		// The pager is set up first because the segment buttons' click listeners move viewPager.
		setupPager();

		setupSegmentedControl();

		setHasOptionsMenu(true);

		return configureContainer(fragmentView);
	}

	@Override
	public void onDestroyView() {
		viewPager.removeOnPageChangeListener(this);
		super.onDestroyView();
	}

	private void setupSegmentedControl() {

		Toolbar toolbar = getToolbar();

		// A control left in the toolbar by an earlier view is found by its id and removed, so
		// re-creating the view does not leave a stale set of buttons.
		View oldTabsView = toolbar.findViewById(AppResources.IdRes.segmentedController);

		if (oldTabsView!=null) {
			// Remove old tabs
			toolbar.removeView(oldTabsView);
		}

		JSONObject config = getConfig();

		if (config==null) {
			return;
		}

		try {
			// These sizes are converted from dp to pixels. Icons are scaled to fit inside the
			// button minus padding on both sides: in dp terms, 33 - 2*4 = 25 high and 70 - 2*4 =
			// 62 wide.
			final int padding = ViewUtils.dpToPx(getActivity(), 4);
			final int minHeight = ViewUtils.dpToPx(getActivity(), 33);
			final int minWidth = ViewUtils.dpToPx(getActivity(), 70);

			// This is the same filtering setupPager uses, so button i and page i refer to the same
			// view entry.
			JSONArray jsonViews = resolveViews(config);

			if (jsonViews==null || jsonViews.length()==0) {
				return;
			}

			final int size = jsonViews.length();

			ViewBinder viewBinder = new ViewBinder(new ArrayList<>());
			// The display mode drives icon loading for the buttons.
			viewBinder.setState(getDisplayMode());

			segmentedControl = new SegmentedRadioGroup(getActivity());
			segmentedControl.setId(AppResources.IdRes.segmentedController);
			segmentedControl.setOrientation(LinearLayout.HORIZONTAL);

			for (int ii=0; ii<size; ii++) {

				JSONObject jsonView = jsonViews.getJSONObject(ii);
				String iconPath = jsonView.optString("icon");

				Drawable iconDrawable = null;

				if (!TextUtils.isEmpty(iconPath)) {
					try {
						iconDrawable = viewBinder.loadDrawable(getActivity(), iconPath);
						iconDrawable = ViewUtils.scaleBitmapDrawable(getResources(), iconDrawable, minHeight-2*padding, minWidth-2*padding);
					} catch (IOException e) {
						Log.e(TAG, "Could not load iconName", e);
					}
				}

				IconButton button = new IconButton(getActivity());
				// The id is set to the page position, but the click handler finds the page through
				// indexOfChild instead.
				button.setId(ii);
				button.setButtonDrawable(android.R.color.transparent);

				// An icon replaces the title. The title, resolved through BindingResolver, is
				// shown only when no icon path is set or the icon failed to load.
				if (iconDrawable!=null) {
					button.setIconDrawable(iconDrawable);
					button.setText("");
				} else {
					String title = jsonView.optString("title");
					title = BindingResolver.resolveString(getActivity(), title, null);
					button.setText(title);
				}

				// The first button and every entry with "default" true are marked checked here.
				// The pager's starting page is chosen separately in setupPager.
				if (jsonView.optBoolean("default", false) || ii==0) {
					button.setChecked(true);
				}

				button.setPadding(padding, 0, padding, 0);
				button.setGravity(Gravity.CENTER);
				button.setMinHeight(minHeight);
				button.setMinWidth(minWidth);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button's position among the control's children, which matches its
						// page index.
						int indexOfChild = segmentedControl.indexOfChild(v);
						viewPager.setCurrentItem(indexOfChild, true);
					}
				});

				segmentedControl.addView(button);
			}

			segmentedControl.updateButtonStyles();
			segmentedControl.setGravity(Gravity.CENTER);

			AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
			Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			// Placed as the action bar's custom view, centred and sized to its buttons.
			parentActivity.getSupportActionBar().setCustomView(segmentedControl, layoutParams);


		} catch (JSONException e) {
			// Reached when a view entry is not a JSON object; the buttons built so far are not
			// placed in the action bar.
			Log.e(TAG, "No views defined");
		}
	}

	private void setupPager() {

		JSONObject config = getConfig();

		// With no configuration the adapter gets null configs, so getCount is 0 and the pager
		// shows no pages.
		if (config==null) {
			Log.w(TAG, "Views are not configured");
			pagerAdapter = new SegmentPagerAdapter(getActivity(), getChildFragmentManager(), null);
			viewPager.setAdapter(pagerAdapter);
			return;
		}

		JSONArray jsonViews = resolveViews(config);

		pagerAdapter = new SegmentPagerAdapter(getActivity(), getChildFragmentManager(), jsonViews);
		viewPager.setAdapter(pagerAdapter);

		// Asks the activity to rebuild its options menu, which runs onCreateOptionsMenu again.
		getActivity().invalidateOptionsMenu();

		// The starting page is the first entry with "default" true. Entries that are not objects
		// are skipped, and when none is flagged the pager starts at page 0.
		int defaultView = 0;

		// Find default view
		if (jsonViews!=null) {
			for (int ii=0; ii<jsonViews.length(); ii++) {
				JSONObject jsonView;
				try {
					jsonView = jsonViews.getJSONObject(ii);
				} catch (JSONException e) {
					continue;
				}

				boolean defaultVal = jsonView.optBoolean("default", false);

				if (defaultVal) {
					defaultView = ii;
					break;
				}
			}
		}

		// false: the starting page is shown without a scroll animation.
		viewPager.setCurrentItem(defaultView, false);
	}

	/**
	 * Parse json array and return only cases where action is possible.
	 */
	private JSONArray resolveViews(JSONObject config) {
		// Returns null if "views" is missing or not an array, or if any entry is not an object.
		// setupPager then gets zero pages and setupSegmentedControl adds no control.
		try {

			JSONArray resolvedViews = new JSONArray();

			JSONArray configuredViews = config.getJSONArray("views");

			ActionHandler2 actionHandler = ActionDispatcherFactory.getActionHandler(getContext());

			for (int ii=0; ii<configuredViews.length(); ii++) {
				JSONObject jsonView = configuredViews.getJSONObject(ii);
				// A missing "action" gives an empty key, which is still passed to canHandleKey.
				String actionKey = jsonView.optString("action");

				if (actionHandler.canHandleKey(getContext(), actionKey)) {
					resolvedViews.put(jsonView);
				}
			}

			return resolvedViews;

		} catch (JSONException e) {
			Log.e(TAG, "Could not resolve configured views in configuration: " + config);
			return null;
		}
	}

	@Override
	public boolean check() {
		// Delegate to the current page's fragment if it has its own check
		android.support.v4.app.Fragment item = pagerAdapter.getFragment(viewPager.getCurrentItem());
		if (item instanceof ConditionCheck) {
			return ((ConditionCheck) item).check();
		}

		// Used when no page fragment is recorded for the current position or it does not implement
		// ConditionCheck.
		return super.check();
	}


	/**
	 * Builds each page's fragment from its view entry and records it by position, so check can
	 * reach the fragment on the current page.
	 */
	private class SegmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		private final Context context;

		private final JSONArray configs;

		/**
		 * Weak references keyed by page position. getFragment returns null for positions never
		 * created and for fragments that are no longer reachable.
		 */
		private final SparseArray<WeakReference<android.support.v4.app.Fragment>> fragments;

		SegmentPagerAdapter(Context context, android.support.v4.app.FragmentManager fm, JSONArray configs) {
			super(fm);
			this.configs = configs;
			this.context = context;
			fragments = new SparseArray<>();
		}

		public android.support.v4.app.Fragment getFragment(int position) {
			WeakReference<android.support.v4.app.Fragment> ref = fragments.get(position);
			return ref!=null ? ref.get() : null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A page restored with the screen is reused without getItem, so it is recorded here too.
			Object fragment = super.instantiateItem(container, position);
			fragments.put(position, new WeakReference<>((android.support.v4.app.Fragment) fragment));
			return fragment;
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {

			android.support.v4.app.Fragment fragment = null;

			ScreenType screenType = ScreenType.CONTAINED;

			try {

				// The view entry is turned into an Action with CONTAINED affinity, and the UI
				// builder returns the fragment for it.
				Action subAction = new Action.Builder()
						.applyJson(SegmentedFragment.this.getActivity(), configs.getJSONObject(position), null, true)
						.setAffinity(screenType)
						.build(context);

				fragment = UIBuilderFactory.getActionHandler(context).getDialogFragment(subAction);
			} catch (JSONException e) {
				Log.e(TAG, "Could not create fragment: " + configs.opt(position), e);
			}

			// An entry that fails to parse, or a null result from the builder, yields an
			// EmptyFragment, so every position still has a page.
			if (fragment==null) {
				fragment = EmptyFragment.newInstance(screenType);
			}

			fragments.put(position, new WeakReference<>(fragment));
			return fragment;
		}

		@Override
		public int getCount() {
			// Null configs, as when there is no configuration or resolveViews failed, give zero
			// pages.
			return configs!=null?configs.length():0;
		}
	}

	/**
	 * Creates the fragment with its action attached through attachAction and reports MASTER as its
	 * screen type.
	 */
	public static class SegmentFragmentFactory implements ScreenProvider {

		@Override
		public android.support.v4.app.Fragment createFragment(Action action) {
			return create(action);
		}

		public SegmentedFragment create(Action action) {
			return (SegmentedFragment) attachAction(new SegmentedFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.MASTER;
		}
	}
}
