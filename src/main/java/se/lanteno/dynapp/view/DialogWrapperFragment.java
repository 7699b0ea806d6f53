package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.UUID;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerFactory2;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.FragmentFactory;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.dialog.DialogSizeViewModel;

/**
 * Dialog that shows the fragment built for its Action inside wrapperContainer, and resizes that
 * container whenever DialogSizeViewModel publishes new sizes.
 */
public class DialogWrapperFragment extends android.support.v4.app.h implements ThemeUpdateListener {
	/**
	 * Random tag for each instance, used to find this dialog's own content child again.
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
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		android.arch.lifecycle.t.a(p()).a(DialogSizeViewModel.class).getSizes()
				.a(this, new android.arch.lifecycle.n<Integer[]>() {
					@Override
					public void a(Integer[] sizes) {
						// sizes[0] is the width and sizes[1] the height. The pair (-1, -1) that
						// DetailFragment sets equals MATCH_PARENT, so the wrapper fills the
						// dialog.
						ViewGroup.LayoutParams layoutParams = wrapper.getLayoutParams();
						layoutParams.width = sizes[0];
						layoutParams.height = sizes[1];
						wrapper.setLayoutParams(layoutParams);
					}
				});

		// 1: no title
		a(1, AppResources.StyleRes.Dynapp_Light_Dialog);
		DynappDataStore.syncItem(p(), this, actionTag);

		Bundle args = l();
		action = (Action) args.getParcelable("action");
	}

	@Override
	public void o_() {
		super.o_();
		DynappDataStore.syncKey(p(), actionTag);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View compatContainer = inflater.inflate(AppResources.LayoutIds.wrapper_dialog_fragment, container, true);
		wrapper = (FrameLayout) compatContainer.findViewById(AppResources.IdRes.wrapperContainer);

		android.support.v4.app.n fm = s();
		android.support.v4.app.i frag = fm.a(childTag);
		// Content is added only when no child has childTag yet, so an existing child is not added
		// a second time.
		if (frag == null) {
			showContent();
		}
		return wrapper;
	}

	private void showContent() {
		android.support.v4.app.n fm = s();
		android.support.v4.app.i child = ActionHandlerFactory2.getActionHandler(p()).getDialogFragment(action);
		android.support.v4.app.u ft = fm.a();
		// When the handler returns no fragment, nothing is placed but the transaction is still
		// committed.
		if (child != null ) {
			ft.b(AppResources.IdRes.wrapperContainer, child, childTag);
		}
		ft.c();
	}

	/**
	 * Puts the Action in the arguments under "action", the key the fragment reads it back from.
	 */
	public static class WrapperFragmentFactory implements FragmentFactory {
		@Override
		public android.support.v4.app.h createFragment(Action action) {
			return newInstance(action);
		}

		/**
		 * Creates a new Fragment of this type using the provided Action item.
		 */
		public DialogWrapperFragment newInstance(Action action) {
			DialogWrapperFragment fragment = new DialogWrapperFragment();
			Bundle args = new Bundle();
			args.putParcelable("action", action);
			fragment.g(args);
			return fragment;
		}
	}
}
