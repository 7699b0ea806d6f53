/*
 * Builds the info screen in the base fragment's content area, with an info icon, a vendor credit
 * image and a background image. Tapping the icon runs a "view-info-popup" action whose parameter
 * is this screen's content key. Both images are loaded from the theme by name, and the layout's
 * own image stays when the theme returns none. The factory makes it a master screen.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeResources;

public class InfoFragment extends DynappBaseFragment {
	private static final String TAG = InfoFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View createdView = super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(AppResources.LayoutIds.info, (ViewGroup) createdView.findViewById(AppResources.IdRes.content), true);

		ImageView infoImage = (ImageView) contentView.findViewById(AppResources.IdRes.information);
		infoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Action.Builder()
					.setAction("view-info-popup")
					.setParameter(resolveContentKey())
					.buildAndPerform(getActivity());
			}
		});

		ImageView vendorCredit = (ImageView)contentView.findViewById(AppResources.IdRes.providerIcon);
		ImageView backgroundImage = (ImageView)contentView.findViewById(AppResources.IdRes.background);

		try {
			ThemeResources t = getBindingHelper();
			// An IOException from either load is logged and skips the rest, so a failed vendor
			// credit also leaves the background unset.
			Drawable vendor = t.loadImageDrawable(getActivity(), "vendorCredit");
			if (vendor != null) {
				vendorCredit.setImageDrawable(vendor);
			}
			Drawable background = t.loadImageDrawable(getActivity(), "mainMenuFooter");
			if (background != null) {
				backgroundImage.setImageDrawable(background);
			}
		} catch (IOException e) {
			// The route key in the log identifies which screen failed.
			Log.e(TAG, "Unable to load image " + getRouteKey(), e);
		}

		return configureContainer(createdView);
	}
	
	public static class InfoFragmentFactory implements ScreenProvider {
		public InfoFragment create(Action action) {
			return (InfoFragment) attachAction(new InfoFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.MASTER;
		}
		
		@Override
		public android.support.v4.app.Fragment createFragment(Action action) {
			return create(action);
		}
	}
}
