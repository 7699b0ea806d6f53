/*
 * Hosts the dialog fragment for an Action as a child fragment inside a FrameLayout wrapper, and
 * sizes that wrapper from the DialogSizeViewModel sizes published by the child. onCreate reads the
 * action from the arguments set by the factory and starts observing sizes. onCreateView inflates
 * the wrapper and adds the child through showContent only when none exists under childTag. Theme
 * updates replace the child. The fragment registers with DynappDataStore under actionTag in
 * onCreate and releases that key in onDestroy.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.UUID;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.FragmentFactory;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.dialog.DialogSizeViewModel;

public class DialogWrapperFragment extends android.support.v4.app.DialogFragment implements ThemeUpdateListener {
	/**
	 * Random per instance, so several wrappers can coexist without tag clashes.
	 */
	private final String childTag = UUID.randomUUID().toString();
	private final String actionTag = UUID.randomUUID().toString();
	private Action action;
	private FrameLayout wrapper;

	@Override
	public  void onThemeUpdated(String variant) {
		// re-create the fragment
		showContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		android.arch.lifecycle.ViewModelProviders.of(getActivity()).get(DialogSizeViewModel.class).getSizes()
				.observe(this, new android.arch.lifecycle.Observer<Integer[]>() {
					@Override
					public void onChanged(Integer[] sizes) {
						// sizes[0] is the width and sizes[1] the height; the −1 reset posted by a
						// child on view destruction equals MATCH_PARENT. The observer only
						// receives values once this fragment is started, which is after
						// onCreateView has set wrapper.
						ViewGroup.LayoutParams layoutParams = wrapper.getLayoutParams();
						layoutParams.width = sizes[0];
						layoutParams.height = sizes[1];
						wrapper.setLayoutParams(layoutParams);
					}
				});

		// 1: no title
		setStyle(1, AppResources.StyleRes.Dynapp_Light_Dialog);
		// The registration under actionTag is released in onDestroy.
		DynappDataStore.syncItem(getActivity(), this, actionTag);

		Bundle args = getArguments();
		// Stored under "action" by WrapperFragmentFactory.newInstance.
		action = (Action) args.getParcelable("action");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DynappDataStore.syncKey(getActivity(), actionTag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View compatContainer = inflater.inflate(AppResources.LayoutIds.wrapper_dialog_fragment, container, true);
		wrapper = (FrameLayout) compatContainer.findViewById(AppResources.IdRes.wrapperContainer);

		android.support.v4.app.FragmentManager fm = getChildFragmentManager();
		android.support.v4.app.Fragment frag = fm.findFragmentByTag(childTag);
		// A child restored by the child fragment manager is kept rather than duplicated.
		if (frag == null) {
			showContent();
		}
		return wrapper;
	}

	private void showContent() {
		android.support.v4.app.FragmentManager fm = getChildFragmentManager();
		android.support.v4.app.Fragment child = UIBuilderFactory.getActionHandler(getActivity()).getDialogFragment(action);
		android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
		// When no dialog fragment exists for the action, an empty transaction is committed and any
		// existing child stays.
		if (child != null ) {
			ft.replace(AppResources.IdRes.wrapperContainer, child, childTag);
		}
		ft.commit();
	}

	public static class WrapperFragmentFactory implements FragmentFactory {
		@Override
		public android.support.v4.app.DialogFragment createFragment(Action action) {
			return newInstance(action);
		}

		/**
		 * Creates a new Fragment of this type using the provided Action item.
		 */
		public DialogWrapperFragment newInstance(Action action) {
			DialogWrapperFragment fragment = new DialogWrapperFragment();
			Bundle args = new Bundle();
			// The key must match the one read in onCreate.
			args.putParcelable("action", action);
			fragment.setArguments(args);
			return fragment;
		}
	}
}
