/*
 * Shows one configured page inside a WebView: a remote http(s) address, an .htm/.html file fetched
 * through DynappDataStore, or any other string loaded as raw HTML, with a popup that offers
 * forward, refresh and home. updateTitle reads the content string into url and loads the config
 * flags. onCreateView then sets up the WebView, installs the "Dynapp" JavaScript bridge when the
 * config asks for it, and loads the content unless a saved state is restored. WebClient decides
 * which links stay in the view. A theme change repeats the config, bridge and load steps in that
 * same order.
 */
package se.lanteno.dynapp.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenProvider;
import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.webbridge.WebBridgeCompat;

/**
 * Web screen built on ShareableFragment; it is also the listener for the three buttons in the
 * navigation popup.
 */
public class SimpleWebFragment extends ShareableFragment implements
		View.OnClickListener {
	private WebView webView;
	private String url;
	private PopupWindow menuPopup;
	private ProgressBar progressBar4;
	/**
	 * Forward button opacity when it can go forward; disabledAlpha is used when there is no
	 * forward history.
	 */
	private final float enabledAlpha = 0.54f;
	private final float disabledAlpha = 0.26f;
	/**
	 * Holds the last "dynappinterface" value so that resolveContentUrl can spot a change from on
	 * to off.
	 */
	private boolean dynappEnabled = false;
	private boolean staticTitle;
	private boolean shareEnabled = true;
	private View navigationView;
	private ImageButton forwardButton;
	/**
	 * Non-null only while the config enables the interface. WebClient also checks it to decide
	 * whether links to other hosts leave the app.
	 */
	private WebBridgeCompat bridge = null;
	private boolean toolbarHidden = false;

	@Override
	public void onSaveInstanceState(Bundle out) {
		// webView is null after onDestroyView, and then there is no history to save.
		if (this.webView != null) {
			this.webView.saveState(out);
		}
		super.onSaveInstanceState(out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// custom display options if needed
		if (isStandalone() && !showOnAction()) {
			this.setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent = super.onCreateView(inflater, container,
				savedInstanceState);
		View view = inflater.inflate(AppResources.LayoutIds.web,
				(ViewGroup) parent.findViewById(AppResources.IdRes.content),
				true);
		progressBar4 = (ProgressBar) view
				.findViewById(AppResources.IdRes.progressbar);

		webView = (WebView) view.findViewById(AppResources.IdRes.webView);
		// setup navigation
		navigationView = inflater.inflate(
				AppResources.LayoutIds.web_navigation_layout,
				(ViewGroup) parent.findViewById(AppResources.IdRes.content),
				false);
		forwardButton = (ImageButton) navigationView
				.findViewById(AppResources.IdRes.web_navigation_forward);
		ImageButton refreshButton = (ImageButton) navigationView
				.findViewById(AppResources.IdRes.web_navigation_refresh);
		ImageButton homeButton = (ImageButton) navigationView
				.findViewById(AppResources.IdRes.web_navigation_home);
		forwardButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);

		// Must run before resolveContentUrl and loadContentProvider, because it sets url, which
		// both of them read.
		updateTitle();

		loadConfig();
		WebSettings settings = webView.getSettings();

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);

		this.webView.setWebChromeClient(new ChromeClient());
		this.webView.setWebViewClient(new WebClient());

		// The bridge is registered before the first load so that the first page already sees the
		// interface.
		resolveContentUrl();

		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowFileAccessFromFileURLs(false);

		// A state saved before the web view existed holds none of its own, so the page loads again.
		if (savedInstanceState == null || this.webView.restoreState(savedInstanceState) == null) {
			loadContentProvider();
		}
		// configureContainer comes from the base class and produces the view the fragment returns.
		return configureContainer(parent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// only show menu items on standalone
		if (isStandalone() && !showOnAction()) {
			getActivity().getMenuInflater().inflate(
					AppResources.MenuIds.web_navigation_menu, menu);
			MenuItem menuItem = menu
					.findItem(AppResources.IdRes.web_navigation_more);
			// Tints the overflow icon with the theme's "title" colour so it matches the toolbar
			// text.
			menuItem.getIcon().setColorFilter(
					ThemeManager.getTheme(getActivity()).getColorOrDefault("title"),
					PorterDuff.Mode.SRC_ATOP);
			// A new popup is built every time the menu is rebuilt, for example after
			// invalidateOptionsMenu in onThemeUpdated.
			menuPopup = new PopupWindow(navigationView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			if (navigationView != null) {
				navigationView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// detect outside touch of popup
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							menuPopup.dismiss();
							return true;
						}
						return false;
					}
				});
			}
			// Outside-touchable is what lets the ACTION_OUTSIDE events above reach the touch
			// listener.
			menuPopup.setOutsideTouchable(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// respond to menu item selection
		if (item.getItemId() == AppResources.IdRes.web_navigation_more) {
			if (this.webView != null) {
				// Forward state is refreshed each time the popup opens, since history changes
				// while the popup is hidden.
				this.forwardButton.setEnabled(webView.canGoForward());
				float alpha = enabledAlpha;
				if (webView.canGoForward()) {
					alpha = enabledAlpha;
				} else {
					alpha = disabledAlpha;
				}
				forwardButton.setAlpha(alpha);
			}
			View menuItemView = getActivity().findViewById(
					AppResources.IdRes.web_navigation_more);
			// The popup hangs below the toolbar's overflow item view, looked up in the activity.
			menuPopup.showAsDropDown(menuItemView);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadConfig() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
		// Web SQL data lives in the app's private "localstorage" directory, and DOM storage is
		// turned on beside it.
		String databasePath = getActivity()
				.getDir("localstorage", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true); // localStorage
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (bridge != null) {
			bridge.destroy();
			bridge = null;
		}
		webView.destroy();
		webView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through web history first and only reaches the base handler when there is
		// nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean check() {
		// intercept event if web history
		if (this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.check();

	}

	@Override
	protected void isDirty() {
		// Builds a plain-text share of the current url and adds the activity's action id as
		// subject when it is not empty.
		if (isShareable()) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, url);
			if (getActivity() instanceof DynappActivity) {
				String actionId = ((DynappActivity) getActivity()).getActionId();
				if (actionId != null && actionId.length() > 0) {
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, actionId);
				}
			}
			setShareIntent(sendIntent); // set a new intent
		}
	}

	/**
	 * Shows full-screen custom views by covering the window's decor view, and drives the progress
	 * bar.
	 */
	private final class ChromeClient extends WebChromeClient {
		private FrameLayout customView;
		private WebChromeClient.CustomViewCallback customViewCallback = null;

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();

			// A black FrameLayout wraps the page's view so that it fills the screen over
			// everything else.
			this.customView = new FrameLayout(getActivity().getBaseContext());
			this.customView.setBackgroundColor(Color.BLACK);
			this.customView.setEnabled(true);
			this.customView.addView(view, FrameLayout.LayoutParams.MATCH_PARENT);
			decor.addView(this.customView, FrameLayout.LayoutParams.MATCH_PARENT);
			this.customViewCallback = callback;
		}

		@Override
		public void onHideCustomView()
		{
			((FrameLayout) getActivity().getWindow().getDecorView()).removeView(this.customView);
			this.customView = null;
			if (this.customViewCallback != null) {
				this.customViewCallback.onCustomViewHidden();
			}
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// The bar is shown on every update and hidden and reset at its maximum; with max 100,
			// progress 40 shows the bar and progress 100 hides it.
			progressBar4.setVisibility(View.VISIBLE);
			progressBar4.setProgress(progress);
			if (progress == progressBar4.getMax()) {
				progressBar4.setVisibility(View.GONE);
				progressBar4.setProgress(0);
			}
		}

	}

	private final class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Order matters. file: links stay in the view. Other non-http schemes such as mailto:
			// go to an external app. With the bridge active, an http(s) link to a different host
			// than the configured url opens outside the app. A .pdf link on the same host goes to
			// the online viewer. Anything else loads here.
			if (url != null && url.startsWith("file:")) {
				// local pages stay in the web view
				return false;
			} else if (url != null && !url.startsWith("http")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					// no activity for the scheme, let the web view handle it
					return false;
				}
			} else if (url != null && bridge != null
					&& !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(SimpleWebFragment.this.url).getHost())) {
				// The bridge serves only the configured page's host, so other sites open outside.
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
				// View in PDF online if it's a PDF
			} else if (url != null && url.endsWith(".pdf")) {
				// The PDF address is appended to the viewer address as is, and the viewer page
				// loads in this WebView.
				SimpleWebFragment.this.webView.loadUrl("https://docs.google.com/viewer?url="
						+ url);
				return true;

			} else
				return false;
		}

	}

	private void loadContentProvider() {
		if (url != null) {
			// load remote URI if http
			if (url.startsWith("http")) {
				this.webView.loadUrl(url);
				// assume file based URI if ends with html
			} else if (url.endsWith(".htm") || url.endsWith(".html")) {
				try {
					File file;

					file = new DynappDataStore(getActivity(), this.sessionKey)
							.getFile(this.url);
					this.webView.loadUrl(file.toURI().toString());
				} catch (IOException e) {
					// If the file cannot be read, a localized toast appears and the WebView keeps
					// whatever it showed before.
					Toast.makeText(
							getActivity(),
							LocalizationManager.getInstance().getString2(
									AppResources.StringIds.web_resource_not_found),
							Toast.LENGTH_LONG).show();
				}
				// assume content directly
			} else {
				// With a null base URL the raw string has no origin to resolve relative links
				// against.
				this.webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
			}
		}
	}

	private void resolveContentUrl() {
		// When the config is null, dynappEnabled and the bridge stay as they are.
		JSONObject config = getConfig();
		// preserve previous state
		boolean previousDynapp = this.dynappEnabled;
		if (config != null) {
			this.dynappEnabled = config.optBoolean("dynappinterface", false);
			if (dynappEnabled) {
				if (bridge != null) {
					bridge.destroy();
				}
				// An older bridge is destroyed before a new one is registered under the same
				// "Dynapp" name, so only one is live.
				bridge = new WebBridgeCompat(this.webView);
				this.webView.addJavascriptInterface(bridge, "Dynapp");
			}
		}
		// handle closing dynapp interface
		if (previousDynapp
				&& !dynappEnabled) {
			if (bridge != null) {
				bridge.destroy();
				bridge = null;
			}
			this.webView.removeJavascriptInterface("Dynapp");
			// The reload makes the current page drop the interface that was just removed.
			this.webView.reload();
		}

	}

	@Override
	public void onThemeUpdated(String name) {
		// Rebuilding the menu makes a new popup, so the old one is dismissed here first.
		getActivity().invalidateOptionsMenu();
		if (menuPopup != null) {
			menuPopup.dismiss();
		}

		updateTitle();
		resolveContentUrl();
		// The home content loads again, so the page restarts from the configured url.
		loadContentProvider();
	}

	private void updateTitle() {
		// Despite its name, this sets only url and the config flags. url comes from
		// resolveContentKey, or else from the content string. Flags keep their earlier values when
		// the config is null.
		JSONObject config = getConfig();
		url = resolveContentKey();
		if (this.url == null) {
			this.url = getContentString();
		}
		if (config != null) {
			staticTitle = config.optBoolean("staticpagetitle", false);
			shareEnabled = config.optBoolean("shareenabled", true);
			toolbarHidden = config.optBoolean("hidetoolbar", false);
		}
		// show the toolbar unless the config hides it
		if (!toolbarHidden) {
			// The options menu is requested whenever the toolbar is not hidden, even when the
			// screen is not standalone.
			this.setHasOptionsMenu(true);
		}

	}

	@Override
	protected boolean isShareable() {
		if (url == null) {
			updateTitle();
		}
		return url != null && url.startsWith("http") && shareEnabled;
	}

	private boolean showOnAction() {
		// Loads the config lazily, so it can be called before onCreateView.
		if (url == null) {
			updateTitle();
		}

		return toolbarHidden;
	}

	@Override
	public void onClick(View v) {
		// Once the view is destroyed, a tap only closes the popup.
		if (webView == null) {
			menuPopup.dismiss();
		} else {

			// handle navigation here
			if (v.getId() == AppResources.IdRes.web_navigation_forward) {
				if (this.webView.canGoForward()) {
					this.webView.goForward();
				}
			} else if (v.getId() == AppResources.IdRes.web_navigation_refresh) {
				this.webView.reload();
			} else if (v.getId() == AppResources.IdRes.web_navigation_home) {
				// Home reloads the configured content rather than going back through history.
				loadContentProvider();
			}
			menuPopup.dismiss();
		}
	}

	/**
	 * Creates the screen as a DETAIL screen; attachAction hands back the new fragment with the
	 * action attached, hence the cast.
	 */
	public static class WebFactory implements ScreenProvider {

		@Override
		public Fragment createFragment(Action action) {
			return newFragment(action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}

		public SimpleWebFragment newFragment(Action action) {
			return (SimpleWebFragment) DynappBaseFragment.attachAction(new SimpleWebFragment(), action);
		}
	}
}
