/*
 * Splits the screen between a main view and an accessory view with a 1 dp separator. Each area is
 * filled by a child fragment built from the "mainview" or "accessoryview" entry of the
 * configuration. setupSplit styles the separator, places the three views according to
 * "splitposition" and "splitoffset", then loads the child fragments. It runs when the view is
 * created and again on every theme update.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.binder.BindingResolver;

/**
 * Shows a main view and an accessory view, divided by a separator line.
 */
public class SplitFragment extends DynappBaseFragment {

	private static final String TAG = SplitFragment.class.getSimpleName();

	/**
	 * Set in onCreateView and changed by every setupSplit call.
	 */
	private FrameLayout mainView;
	private FrameLayout accessoryView;
	private View splitView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup fragmentContentView = (ViewGroup) fragmentView.findViewById(AppResources.IdRes.content);

		View vv = inflater.inflate(AppResources.LayoutIds.split, fragmentContentView, true);

		mainView = (FrameLayout) vv.findViewById(AppResources.IdRes.mainview);
		accessoryView = (FrameLayout) vv.findViewById(AppResources.IdRes.accessoryview);
		splitView = vv.findViewById(AppResources.IdRes.splitview);

		// Runs only after the three views are found, since styleSeparator and layoutSplit change
		// them.
		setupSplit();

		fragmentView = configureContainer(fragmentView);
		return fragmentView;
	}

	private void setupSplit() {
		styleSeparator();
		layoutSplit();
		loadChildFragments();
	}

	@Override
	public void onThemeUpdated(String themeName) {
		super.onThemeUpdated(themeName);
		setupSplit();
	}

	private void styleSeparator() {
		// The separator's background comes from the binding helper's "viewSeparator" entry.
		getBindingHelper().applyBackground(getActivity(), splitView, "viewSeparator");
	}

	private void loadChildFragments() {
		loadChildFragment("mainview", AppResources.IdRes.mainview);
		loadChildFragment("accessoryview", AppResources.IdRes.accessoryview);
	}

	private void loadChildFragment(String viewKey, int resId) {

		Action subAction;
		JSONObject config = getConfig();

		if (config==null) {
			Log.w(TAG, "No configuration using empty view");
			// No configuration, or an entry that is missing or not an object, both fall back to
			// the "view-empty" action, so each area always gets a fragment.
			subAction = new Action.Builder().setAction("view-empty").build(getActivity());
		} else {
			try {
				// The entry is applied together with this screen's content list.
				subAction = new Action.Builder()
						.applyJson(getActivity(), config.getJSONObject(viewKey), getContentList())
						.build(getActivity());
			} catch (JSONException e) {
				Log.w(TAG, "No configuration for " + viewKey + " using empty view");
				subAction = new Action.Builder().setAction("view-empty").build(getActivity());
			}
		}

		android.support.v4.app.Fragment fragment = UIBuilderFactory.getActionHandler(getActivity()).getDialogFragment(subAction);

		android.support.v4.app.FragmentManager fm = getChildFragmentManager();
		android.support.v4.app.FragmentTransaction t = fm.beginTransaction();
		// replace, with the key as tag, swaps out whatever fragment already fills the area, so
		// reloading on a theme update does not stack fragments.
		t.replace(resId, fragment, viewKey);
		t.commit();
	}

	private void layoutSplit() {

		JSONObject config = getConfig();

		if (config==null) {
			Log.w(TAG, "No configuration for split");
			return;
		}

		// The accessory's size in pixels along the split axis: its height for "top" and "bottom",
		// its width otherwise.
		int offset = resolveSplitOffset();
		String splitPosition = config.optString("splitposition", null);

		LayoutParams accessoryLp;
		LayoutParams mainViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		LayoutParams splitViewLp;

		// Any value other than top, bottom or right, including none, is laid out as left.
		boolean vertical = "top".equals(splitPosition) || "bottom".equals(splitPosition);

		if (vertical) {
			accessoryLp = new LayoutParams(LayoutParams.MATCH_PARENT, offset);
			splitViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getActivity(), 1));
		} else {
			accessoryLp = new LayoutParams(offset, LayoutParams.MATCH_PARENT);
			splitViewLp = new LayoutParams(ViewUtils.dpToPx(getActivity(), 1), LayoutParams.MATCH_PARENT);
		}

		// The accessory sits at the chosen edge, the separator next to it, and the main view next
		// to the separator, filling the rest. For "bottom", the accessory is aligned to the
		// parent's bottom, the separator sits above it, and the main view sits above the
		// separator.
		if ("top".equals(splitPosition)) {
			accessoryLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			splitViewLp.addRule(RelativeLayout.BELOW, AppResources.IdRes.accessoryview);
			mainViewLp.addRule(RelativeLayout.BELOW, AppResources.IdRes.splitview);
		} else if ("bottom".equals(splitPosition)) {
			accessoryLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			splitViewLp.addRule(RelativeLayout.ABOVE, AppResources.IdRes.accessoryview);
			mainViewLp.addRule(RelativeLayout.ABOVE, AppResources.IdRes.splitview);
		} else if ("right".equals(splitPosition)) {
			accessoryLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			splitViewLp.addRule(RelativeLayout.LEFT_OF, AppResources.IdRes.accessoryview);
			mainViewLp.addRule(RelativeLayout.LEFT_OF, AppResources.IdRes.splitview);
		} else { // Left
			accessoryLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			splitViewLp.addRule(RelativeLayout.RIGHT_OF, AppResources.IdRes.accessoryview);
			mainViewLp.addRule(RelativeLayout.RIGHT_OF, AppResources.IdRes.splitview);
		}

		mainView.setLayoutParams(mainViewLp);
		accessoryView.setLayoutParams(accessoryLp);
		splitView.setLayoutParams(splitViewLp);
	}

	@Override
	protected boolean isToolbarHidden() {
		return true;
	}

	private int resolveSplitOffset() {

		// Defaults to 320 dp when "splitoffset" is missing, empty or not an integer; a value of
		// "200" gives dpToPx(200).
		int offsetDp = 320;

		try {
			// The setting may contain bindings, which are resolved against the content list before
			// parsing.
			String offset = BindingResolver.resolveString(getActivity(), getConfigString("splitoffset"), getContentList());
			if (!TextUtils.isEmpty(offset)) {
				offsetDp = Integer.parseInt(offset);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "Could not parse split offset", e);
		}

		return ViewUtils.dpToPx(getActivity(), offsetDp);
	}

	/**
	 * Creates the fragment with its action attached and reports FULLSCREEN as its screen type.
	 */
	public static class SplitFragmentFactory implements ScreenProvider {

		@Override
		public android.support.v4.app.Fragment createFragment(Action action) {
			return create(action);
		}

		public SplitFragment create(Action action) {
			return (SplitFragment) attachAction(new SplitFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.FULLSCREEN;
		}
	}
}
