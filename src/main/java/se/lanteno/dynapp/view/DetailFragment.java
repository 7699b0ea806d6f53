/*
 * Shows one content node as a dynamic cell inside this fragment's content container, optionally
 * making the container perform a configured action on click. onCreateView builds the cell,
 * resolves the content and then calls getStateJson, which is rerun on theme updates, cell changes
 * and refresh. Each rebuild picks a portrait or landscape cell from the layout config, binds it
 * with a ViewBinder and replaces the container's child. For dialog screens, the cell's size is
 * published through an activity-scoped DialogSizeViewModel, and DialogWrapperFragment resizes its
 * wrapper from it. onDestroyView resets those sizes to −1.
 */
package se.lanteno.dynapp.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewBinder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.DynamicCell;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.dialog.DialogSizeViewModel;
import se.lanteno.dynapp.helpers.ViewUtils;
import se.lanteno.dynapp.parallax.ParallaxScrollView;

public class DetailFragment extends DynappBaseFragment implements DynamicCell.CellListener {
	private static final String TAG = DetailFragment.class.getSimpleName();
	private DynamicCell cellView;
	private FrameLayout contentContainer2;
	/**
	 * Scoped to the activity, so it is the same instance that DialogWrapperFragment observes.
	 */
	private DialogSizeViewModel sizeViewModel;
	private View rootView;
	/**
	 * The node bound into the cell, reloaded by isDirty before each build.
	 */
	private ContentNode content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sizeViewModel = android.arch.lifecycle.ViewModelProviders.of(getActivity()).get(DialogSizeViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		cellView = new DynamicCell(getActivity(), this);
		cellView.initialize();
		contentContainer2 = (FrameLayout) rootView.findViewById(AppResources.IdRes.content);

		JSONObject view = getConfig();
		// Content must be loaded before the action binding below is resolved against it.
		isDirty();

		// The click handler is only registered when the action resolves to a non-empty value at
		// view creation; later rebuilds neither add nor remove it.
		if (view != null && !TextUtils.isEmpty(BindingResolver.resolveString(getActivity(), view.optString("action"), content))) {
			contentContainer2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Config and content are re-read at click time, so the action uses the node
					// from the latest rebuild.
					JSONObject config = getConfig();
					if (config != null) {
						final ContentNode content = DetailFragment.this.content;
						Action action = new Action.Builder()
								.setAction(getActivity(), config.optString("action"), content)
								.setParameter(getActivity(), config.optString("parameter"), content)
								.setSelection(content)
								.build(getActivity());
						if (action.isSupported(getActivity())) {
							action.perform(getActivity());
						}
					}
				}
			});
		}

		getStateJson();

		return configureContainer(rootView);
	}

	private void isDirty() {
		content = getContentList();
		// Falls back to the selection carried by the fragment's action.
		if (content == null) {
			content = getAction().getSelectionContent();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The reset tells the wrapper dialog that this content no longer reports a size.
		cellView.release();

		// reset the reported dialog size
		sizeViewModel.setSizes(-1, -1);
	}

	private void getStateJson() {
		isDirty();

		// Cleared first so repeated rebuilds replace the cell instead of stacking copies; an early
		// return below leaves the container empty.
		contentContainer2.removeAllViews();

		final android.support.v4.app.FragmentActivity activity = getActivity();
		if (activity == null) {
			Log.w(TAG, "Failed to refresh without activity");
			return;
		}

		JSONObject config = getConfig();
		if (config == null) {
			return;
		}

		JSONObject layoutConfig = getLayoutConfig();
		String cell = null;
		if (layoutConfig != null) {
			int orientation = getResources().getConfiguration().orientation;
			// The landscape cell is used only when the device is landscape and the key exists;
			// otherwise "cell" is used.
			boolean showLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE && layoutConfig.has("landscapecell");
			if (showLandscape) {
				cell = layoutConfig.optString("landscapecell");
			} else {
				cell = layoutConfig.optString("cell");
			}
			cellView.registerCellType(cell);
		}

		ViewBinder binder = new ViewBinder(config.optJSONArray("bindings"));
		binder.setState(getDisplayMode());

		final View cellRoot = UIBuilderFactory.getActionHandler(activity).createView(activity, contentContainer2,
				cell, AppResources.LayoutIds.celldefault, binder, content, null);

		// Only dialog screens publish a size.
		if (getAction().getAffinity() == ScreenType.DIALOG) {
			ViewGroup.LayoutParams layoutParams = cellRoot.getLayoutParams();
			// When both dimensions are explicit, the size is known now and is reported
			// immediately.
			if (layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT
					&&layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				sizeViewModel.setSizes(layoutParams.width, layoutParams.height);
				// fill the wrapper, which is resized through the view model
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				cellRoot.setLayoutParams(layoutParams);
			} else {
				// we cannot get the size of views until after they have been laid out
				cellRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ViewGroup.LayoutParams layoutParams = cellRoot.getLayoutParams();

						// WRAP_CONTENT dimensions are replaced by the laid-out size: a fixed width
						// of 300 with a wrapped height laid out at 200 reports (300, 200).
						int width = layoutParams.width;
						if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
							width = cellRoot.getWidth();
						}
						int height = layoutParams.height;
						if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
							height = cellRoot.getHeight();
						}

						sizeViewModel.setSizes(width, height);

						// Removed so that this runs once; switching to MATCH_PARENT below causes
						// another layout pass that would otherwise report the wrapper's size.
						ViewUtils.removeLayoutListener(cellRoot.getViewTreeObserver(), this);

						// fill the wrapper, which is resized through the view model
						layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
						layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
						cellRoot.setLayoutParams(layoutParams);
					}
				});
			}
		}

		contentContainer2.addView(cellRoot);

		// Runs after addView so getScrollContainer can find the new cell.
		setupParallax(rootView);
	}

	@Override
	protected boolean usesParallax() {
		return true;
	}

	@Override
	protected ViewGroup getScrollContainer() {
		// Looks only at direct children and returns null when the cell root is not a
		// ParallaxScrollView.
		int childCount = contentContainer2.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = contentContainer2.getChildAt(i);
			if (child instanceof ParallaxScrollView) {
				return (ViewGroup) child;
			}
		}
		return null;
	}

	@Override
	public  void onThemeUpdated(String variant) {
		super.onThemeUpdated(variant);
		getStateJson();
	}

	@Override
	public void onCellChanged() {
		getStateJson();
	}

	@Override
	public void refresh() {
		super.refresh();
		getStateJson();
	}

	public static class DetailFragmentFactory implements ScreenProvider {
		@Override
		public android.support.v4.app.Fragment createFragment(Action action) {
			return newDetailFragment(action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}

		/**
		 * Creates a new Fragment of this type using the provided Action item.
		 */
		public DetailFragment newDetailFragment(Action action) {
			// Passes a new instance through attachAction and casts the result back.
			DetailFragment fragment = (DetailFragment) DynappBaseFragment.attachAction(new DetailFragment(), action);
			return fragment;
		}
	}
}
