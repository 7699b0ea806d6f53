package se.lanteno.dynapp.view;

import android.support.v4.app.Fragment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;

/**
 * Fragment for display in detail panes when no actual content is available.
 */
public class EmptyFragment extends DynappBaseFragment {

	/**
	 * Creates an instance.
	 */
	public static final EmptyFragment newInstance(ScreenType targetScreenType) {
		// The action carries only the "view-empty" name and the caller's screen type as affinity.
		Action action = new Action.Builder().setAction("view-empty")
				.setAffinity(targetScreenType).build(null);
		EmptyFragment fragment = new EmptyFragment();
		return (EmptyFragment) attachAction(fragment, action);
	}

	@Override
	protected String getBackgroundKey() {
		// Uses the detail background, matching its use in detail panes.
		return "backgroundDetail";
	}

	/**
	 * Opens the blank pane for "view-empty" actions, such as SplitFragment's fallback.
	 */
	public static class Factory implements ScreenProvider {

		@Override
		public Fragment createFragment(Action action) {
			return attachAction(new EmptyFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}
	}
}
