/*
 * Serves content for URIs whose scheme is "appstore" and host is "events", built from the app
 * names that AppStore returns for the context. Optional "app" query parameters filter those names.
 * hasItem reports whether any name would be selected, and load wraps each selected name in a map
 * node under "app_name". setListener registers with AppStore so that app changes trigger a theme
 * update until close unregisters.
 */
package se.lanteno.volvocars.event.content;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.ListContentArray;
import se.lanteno.dynapp.content.MapContent;
import se.lanteno.volvocars.event.AppChangeListener;
import se.lanteno.volvocars.event.AppStore;

public class ContentProvider implements ContentSource, AppChangeListener {

	private final Context context;
	private ThemeUpdateListener callback;

	public ContentProvider(Context context) {
		this.context = context;
	}

	@Override
	public boolean hasItem(String hostName) {
		boolean result = false;
		Uri uri = Uri.parse(hostName);
		if ("appstore".equals(uri.getScheme()) && "events".equals(uri.getHost())) {
			Set<String> apps = AppStore.getAppNames(context);

			// With no known apps the answer is false, even for an unfiltered query.
			if (apps.size() > 0) {
				List<String> appQueries = uri.getQueryParameters("app");

				if (appQueries.size() > 0) {
					// This is true as soon as one known app matches any queried name; for example,
					// ?app=a&app=b with apps {b} gives true.
					for (String app : apps) {
						if (appQueries.contains(app)) {
							result = true;
							break;
						}
					}
				} else {
					// Non specific query for all apps
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	public Object load(String hostName) {
		Object result = null;
		Uri uri = Uri.parse(hostName);
		if ("appstore".equals(uri.getScheme()) && "events".equals(uri.getHost())) {

			Set<String> apps = AppStore.getAppNames(context);
			List<String> appQueries = uri.getQueryParameters("app");
			ArrayList<String> selectedApps = new ArrayList<String>();

			for (String app : apps) {
				if (appQueries.size() == 0 || appQueries.contains(app)) {
					selectedApps.add(app);
				}
			}
			// Exactly one "app" parameter yields a single node, or null if that name is unknown.
			// Zero or several parameters yield a list, which may be empty.
			if (appQueries.size() == 1) {
				if (selectedApps.size() == 1) {
					result = createAppContent(selectedApps.get(0));
				}
			} else {
				// Create list content.
				List<ContentNode> appContent = new ArrayList<ContentNode>();
				for (String app : selectedApps) {
					appContent.add(createAppContent(app));
				}

				result = new ListContentArray(appContent);
			}
		}

		return result;
	}

	private ContentNode createAppContent(String app) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("app_name", app);

		return new MapContent(values);
	}

	@Override
	public void setListener(ThemeUpdateListener callback) {
		AppStore.addListener(this);
		this.callback = callback;
	}

	@Override
	public void close() {
		AppStore.removeListener(this);
		callback = null;
	}

	@Override
	public Uri getUri2(String hostName) {
		throw new UnsupportedOperationException("getUri(String) not supported.");
	}

	@Override
	public void onAppsChanged() {
		// A switch changes the store on a worker thread; the screen reloads on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
		// The null check sits inside run because close may clear the callback after the post but
		// before it runs.
		if (callback != null) {
			callback.onThemeUpdated("");
		}
			}
		});
	}
}
