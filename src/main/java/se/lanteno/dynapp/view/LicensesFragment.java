/*
 * Shows the bundled open source licenses page from the app's assets in a WebView inside the base
 * fragment's content area, and its factory makes it a detail screen.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;

public class LicensesFragment extends DynappBaseFragment {
	/**
	 * Kept so afterInsetChanged can reapply insets to the same view.
	 */
	private View container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View createdView = super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(AppResources.LayoutIds.web, (ViewGroup) createdView.findViewById(AppResources.IdRes.content), true);

		this.container = contentView.findViewById(AppResources.IdRes.web_view_container);
		// Insets go on the container rather than the WebView, and afterInsetChanged applies them
		// again when they change.
		applyInset(this.container);
		
		WebView webView = (WebView) contentView.findViewById(AppResources.IdRes.webView);
		
		webView.loadUrl("file:///android_asset/open_source_licenses.html");
		
		return configureContainer(createdView);
	}

	@Override
	protected void afterInsetChanged() {
		applyInset(container);
	}

	public static class LicensesFragmentFactory implements ScreenProvider {
		public LicensesFragment create(Action action) {
			return (LicensesFragment) attachAction(new LicensesFragment(), action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}
		
		@Override
		public android.support.v4.app.Fragment createFragment(Action action) {
			return create(action);
		}
	}
}
