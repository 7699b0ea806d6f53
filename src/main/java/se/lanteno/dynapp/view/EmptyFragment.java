package se.lanteno.dynapp.view;

import se.lanteno.dynapp.Action;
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
}
