/*
 * Shows a toolbar of menu entries read from the page context. isDirty clears the container, reads
 * the content id as JSON, parses it into MenuEntry items and builds each one through
 * createToolbarItem. That method inflates an icon or text view and adds it only when the action
 * handler accepts the entry's action. isDirty then adjusts the params: a single item sits
 * left-aligned, and two items are pushed to opposite ends by a filler. A theme change reruns
 * isDirty.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionDispatcherFactory;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ViewUtils;
import se.lanteno.dynapp.menu.MenuEntry;

public class ToolbarFragment extends DynappBaseFragment {
	private static final String TAG = ToolbarFragment.class.getSimpleName();	

	private LinearLayout toolbarContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(AppResources.LayoutIds.toolbar, (ViewGroup)v.findViewById(AppResources.IdRes.content), true);

		this.toolbarContainer = (LinearLayout)view.findViewById(AppResources.IdRes.toolbar);

		// The background comes from the binding helper's "toolbarBackground" entry.
		ViewUtils.setBackgroundCompat(this.toolbarContainer, getBindingHelper().getBackgroundDrawable(getActivity(), "toolbarBackground"));
		
		this.isDirty();
		return configureContainer(v);
	}
	
	@Override
	public void onThemeUpdated(String item) {
		Log.d(TAG, "Reloading image");
		this.isDirty();
	}

	private void isDirty(){
		this.toolbarContainer.removeAllViews();
		try {
			// Any failure while reading, parsing or building is caught below; views already added
			// stay in place.
			JSONArray content = new JSONArray(this.getPageContext().readVerifiedString(this.resolveContentId()));
			List<MenuEntry> items = MenuEntry.parseList(getActivity(), content);
			for (int i=0; i<items.size(); i++) {
				View view = this.createToolbarItem(items.get(i));
				if (view == null)
					continue;
				
				// The cast holds because items are inflated against the LinearLayout container,
				// which gives them LinearLayout params.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
				// items.size counts every entry, including those createToolbarItem drops. The one-
				// and two-item cases therefore follow the entry count, not the number of views
				// shown.
				if (items.size() == 1) {
					params.width = LayoutParams.WRAP_CONTENT;
					params.weight = 0;
					params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					view.setLayoutParams(params);
				} else if (items.size() == 2) {
					params.weight = 0;
					if (i == 0) {
						// The filler goes in right after the first item, which is already in the
						// container. The order becomes item, filler, item, and the filler's weight
						// of 1 pushes the two items to the edges.
						View filler = new View(getActivity());
						filler.setLayoutParams(new LayoutParams(0, 0, 1f));
						this.toolbarContainer.addView(filler, this.toolbarContainer.getChildCount());
					}
					// Icons get a fixed 64 dp width, and text wraps its content. With three or
					// more entries the inflated params are left unchanged.
					if (view instanceof ImageView)
						params.width = ViewUtils.dpToPx(getActivity(), 64);
					else
						params.width = LayoutParams.WRAP_CONTENT;
					view.setLayoutParams(params);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not reload toolbar", e);
		}
	}
	
	private View createToolbarItem(final MenuEntry item) {
		View myView = null;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// An icon is used only if it exists locally. Otherwise a non-null title makes a text item,
		// and an entry with neither produces no view.
		if (item.getIcon() != null && this.getPageContext().existsLocally(item.getIcon())) {
			ImageView imageView =
				(ImageView)inflater.inflate(AppResources.LayoutIds.toolbar_image_item, this.toolbarContainer, false);
			myView = imageView; 
			try {
				imageView.setImageURI(this.getPageContext().getUri(item.getIcon()));
				imageView.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				Log.e(TAG, "Could not load image", e);
				// On failure myView becomes null, so no view is added or wired up.
				this.toolbarContainer.removeView(imageView); 
				myView = null;
			}
		} else if (item.getTitle() != null){
			TextView view = (TextView)inflater.inflate(
				AppResources.LayoutIds.toolbar_text_item, this.toolbarContainer, false);
			myView = view; 
			view.setText(item.getTitle());
			view.setTextColor(getBindingHelper().getColorOrDefault("toolbarText"));
			getBindingHelper().applyFont(view, "toolbarText");
			view.setVisibility(View.VISIBLE);
		}
		// Views whose action the handler cannot take are still returned, but they are never added
		// or made clickable.
		if (myView != null && ActionDispatcherFactory.getActionHandler(this.getActivity()).canHandleKey(this.getActivity(), item.getAction())) {
			this.toolbarContainer.addView(myView, this.toolbarContainer.getChildCount());
			myView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs the entry with the current display mode.
					item.canExecute(ToolbarFragment.this.getActivity(), ToolbarFragment.this.getDisplayMode());
				}
			});
		}
		return myView;
	}
	

	public static class Factory implements ScreenProvider {
		@Override
        public Fragment createFragment(Action action) { return this.createToolbar(action); }
		@Override
		public ScreenType getScreenType() { return ScreenType.DETAIL; }
		public ToolbarFragment createToolbar(Action action) { return (ToolbarFragment)DynappBaseFragment.attachAction(new ToolbarFragment(), action); }
	}
	
}
