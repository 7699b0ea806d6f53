/*
 * Shows one configured page inside a WebView, much like the other web fragment, with a popup for
 * forward, refresh and home navigation. updateTitle fills url and the config flags. onCreateView
 * then configures the view, registers a WebBridge as "DynappInterface" when the config enables it,
 * and loads the content unless a saved state is restored. While a bridge is set, it is injected
 * again after each page finishes. A remote .pdf start address goes to an external PDF app and
 * closes the activity, or falls back to an online viewer. The WebView and progress bar are pushed
 * down by an inset from the base class, with appliedInset tracking the part already added.
 */
package se.lanteno.dynapp.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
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
import se.lanteno.dynapp.helpers.ContextUtils;
import se.lanteno.dynapp.helpers.ViewUtils;
import se.lanteno.dynapp.webbridge.WebBridge;

public class WebDetailFragment extends ShareableFragment implements
		View.OnClickListener {
	private WebView webView;
	private String url;
	private PopupWindow menuPopup;
	private ProgressBar progressBar3;
	private boolean dynappEnabled = false;
	private boolean staticTitle;
	private boolean shareEnabled = true;
	private View navigationView;
	private ImageButton forwardButton;
	private WebBridge bridge = null;
	private boolean toolbarHidden = false;
	/**
	 * Inset already added to the top margins. applyPadding subtracts it before adding the current
	 * inset, so repeated changes do not pile up.
	 */
	private int appliedInset = 0;

	@Override
	public void onSaveInstanceState(Bundle out) {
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
	public void onAttach(Context context) {
		super.onAttach(context);
		// Remote debugging is switched on for all WebViews in the process, but only on KitKat or
		// later and only for debuggable builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ContextUtils.isDebuggable(context)) {
			WebView.setWebContentsDebuggingEnabled(true);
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
		progressBar3 = (ProgressBar) view
				.findViewById(AppResources.IdRes.progressbar);

		webView = (WebView) view.findViewById(AppResources.IdRes.webView);
		// Freshly inflated views carry their layout margins without any inset, so the tracking
		// starts again from zero.
		appliedInset = 0;
		applyInsetMargins();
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

		updateTitle();

		loadConfig();
		WebSettings settings = webView.getSettings();

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);

		this.webView.setWebChromeClient(new ChromeClient());
		this.webView.setWebViewClient(new WebClient());

		resolveContentUrl();

		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowFileAccessFromFileURLs(false);

		// A state saved before the web view existed holds none of its own, so the page loads again.
		if (savedInstanceState == null || this.webView.restoreState(savedInstanceState) == null) {
			loadContentProvider();
		}
		return configureContainer(parent);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// only show menu items on standalone
		if (isStandalone() && !showOnAction()) {
			inflater.inflate(AppResources.MenuIds.web_navigation_menu, menu);
			// The overflow icon is tinted through the shared ViewUtils helper and the fragment's
			// binding helper.
			ViewUtils.tintMenuItem(getBindingHelper(),
					menu.findItem(AppResources.IdRes.web_navigation_more));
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
			menuPopup.setOutsideTouchable(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// respond to menu item selection
		if (item.getItemId() == AppResources.IdRes.web_navigation_more) {
			if (this.webView != null) {
				this.forwardButton.setEnabled(webView.canGoForward());
				// Opacity is 0.26 when there is no forward history and 0.54 when there is.
				float alpha = 0.26f;
				if (webView.canGoForward()) {
					alpha = 0.54f;
				}
				forwardButton.setAlpha(alpha);
			}
			View menuItemView = getActivity().findViewById(
					AppResources.IdRes.web_navigation_more);
			menuPopup.showAsDropDown(menuItemView);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadConfig() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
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
		// The null check keeps a second call from failing once the view has already been released.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		// The share text is the url, and the action id becomes the subject only when it is not
		// empty.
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

	private final class ChromeClient extends WebChromeClient {
		private FrameLayout customView;
		private WebChromeClient.CustomViewCallback customViewCallback = null;

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();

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
			// With max 100, progress 60 keeps the bar showing, and 100 hides it and resets it to
			// 0.
			progressBar3.setVisibility(View.VISIBLE);
			progressBar3.setProgress(progress);
			if (progress == progressBar3.getMax()) {
				progressBar3.setVisibility(View.GONE);
				progressBar3.setProgress(0);
			}
		}

	}

	private final class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The same link routing as the other fragment: file: stays, other schemes go to an
			// app, other hosts leave while the bridge is active, and PDFs go to the online viewer.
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
					&& !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebDetailFragment.this.url).getHost())) {
				// The bridge serves only the configured page's host, so other sites open outside.
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
				// View in PDF online if it's a PDF
			} else if (url != null && url.endsWith(".pdf")) {
				WebDetailFragment.this.webView.loadUrl("https://docs.google.com/viewer?url="
						+ url);
				return true;

			} else
				return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// inject bridge if set
			if (WebDetailFragment.this.bridge != null) {
				// Injection runs after every finished page, so each newly loaded document gets the
				// bridge set up again.
				WebDetailFragment.this.bridge.inject(view);
			}
			super.onPageFinished(view, url);
		}
	}

	private void loadContentProvider() {
		if (this.url != null) {

			// load remote URI if http
			if (this.url.startsWith("http")) {
				// open PDFs in an external viewer, fall back to the online viewer
				if (this.url.endsWith(".pdf")) {
					Uri uri = Uri.parse(this.url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/pdf");
					try {
						getContext().startActivity(intent);
						// Once a PDF app takes over, the hosting activity finishes, so the user
						// returns to whatever screen came before it.
						getActivity().finish();
					} catch (ActivityNotFoundException e) {
						// With no app that can open application/pdf, the online viewer shows the
						// file in this WebView.
						this.webView.loadUrl("https://docs.google.com/viewer?url="
								+ uri);
					}

				} else {
					this.webView.loadUrl(this.url);
				}
				// assume file based URI if ends with html
			} else if (this.url.endsWith(".htm") || this.url.endsWith(".html")) {
				try {
					// sessionKey comes from the base class and picks which stored data the file is
					// read from.
					File file = new DynappDataStore(getActivity(), sessionKey)
							.getFile(this.url);
					this.webView.loadUrl(file.toURI().toString());
				} catch (IOException e) {
					Toast.makeText(
							getActivity(),
							LocalizationManager.getInstance().getString2(
									AppResources.StringIds.web_resource_not_found),
							Toast.LENGTH_LONG).show();
				}
				// assume content directly
			} else {
				// Any other string, for example "<h1>Hi</h1>", is loaded straight in as HTML with
				// no base URL.
				this.webView.loadDataWithBaseURL(null, this.url, "text/html", "UTF-8", null);
			}
		}
	}

	private void resolveContentUrl() {
		JSONObject config = getConfig();
		// preserve previous state
		boolean previousDynapp = this.dynappEnabled;
		if (config != null) {
			// A missing "dynappinterface" key turns the bridge off; a null config leaves the
			// current state alone.
			this.dynappEnabled = config.optBoolean("dynappinterface", false);
			if (dynappEnabled) {
				if (bridge != null) {
					bridge.destroy();
				}
				bridge = new WebBridge(this.webView);
				// The bridge is registered before the first load in onCreateView, so the first
				// page already has it.
				this.webView.addJavascriptInterface(bridge, "DynappInterface");
			}
		}
		// handle closing dynapp interface
		if (previousDynapp
				&& !dynappEnabled) {
			if (bridge != null) {
				bridge.destroy();
				bridge = null;
			}
			this.webView.removeJavascriptInterface("DynappInterface");
			// Turning the bridge off also removes the interface and reloads, so the open page
			// loses access to it.
			this.webView.reload();
		}

	}

	@Override
	public void onThemeUpdated(String name) {
		getActivity().invalidateOptionsMenu();
		if (menuPopup != null) {
			menuPopup.dismiss();
		}

		updateTitle();
		resolveContentUrl();
		// Config, bridge and content are refreshed in the same order as onCreateView.
		loadContentProvider();
	}

	private void updateTitle() {
		JSONObject config = getConfig();
		// url comes from the content key, or from the content string if there is no key. The flags
		// change only when a config exists.
		url = resolveContentKey();
		if (this.url == null) {
			this.url = this.getContentString();
		}
		if (config != null) {
			staticTitle = config.optBoolean("staticpagetitle", false);
			shareEnabled = config.optBoolean("shareenabled", true);
			toolbarHidden = config.optBoolean("hidetoolbar", false);
		}
		// show the toolbar unless the config hides it
		if (!toolbarHidden) {
			this.setHasOptionsMenu(true);
		}

	}

	@Override
	protected boolean isShareable() {
		if (url == null) {
			updateTitle();
		}
		// Only http(s) addresses can be shared, and only while "shareenabled" is not set to false.
		return url != null && url.startsWith("http") && shareEnabled;
	}

	private boolean showOnAction() {
		// Loads the config lazily, so onCreate can call this before any view exists.
		if (url == null) {
			updateTitle();
		}

		return toolbarHidden;
	}

	@Override
	public void onClick(View v) {
		// After onDestroyView a tap only closes the popup.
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
				loadContentProvider();
			}
			menuPopup.dismiss();
		}
	}

	@Override
	protected void afterInsetChanged() {
		applyInsetMargins();
	}

	/**
	 * Offsets the web view and progress bar by the inset
	 */
	private void applyInsetMargins() {
		// Both views must be adjusted before appliedInset is updated, because applyPadding reads
		// the old value.
		applyPadding(webView);
		applyPadding(progressBar3);
		appliedInset = getInset();
	}

	/**
	 * Add the inset to the top margin of the view
	 */
	private void applyPadding(View v) {
		if (v != null) {
	        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
		            v.getLayoutParams();
		        // The view's parent must give it FrameLayout parameters for this cast. Example:
		        // top margin 8, appliedInset 0, inset 24 gives 32; a later inset of 48 gives 32 -
		        // 24 + 48 = 56.
		        params.setMargins(params.leftMargin, params.topMargin
		        		- appliedInset + getInset(), params.rightMargin,
		                params.bottomMargin);
		         v.setLayoutParams(params);
		}

	}

	/**
	 * Creates the screen as a DETAIL screen; the cast holds because attachAction is given a new
	 * WebDetailFragment.
	 */
	public static class DetailFactory implements ScreenProvider {

		@Override
		public Fragment createFragment(Action action) {
			return newFragment(action);
		}

		@Override
		public ScreenType getScreenType() {
			return ScreenType.DETAIL;
		}

		public WebDetailFragment newFragment(Action action) {
			return (WebDetailFragment) DynappBaseFragment.attachAction(new WebDetailFragment(), action);
		}
	}
}
