package se.lanteno.volvocars.event.content;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.ContentChangeListener;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentHandler;
import se.lanteno.dynapp.content.ListContent;
import se.lanteno.dynapp.content.MapContent;
import se.lanteno.volvocars.event.EventListener;
import se.lanteno.volvocars.event.EventStore;

public class ContentProvider implements ContentHandler, EventListener {

	private final Context context;
	private ContentChangeListener callback;

	public ContentProvider(Context context) {
		this.context = context;
	}

	@Override
	public boolean canHandle(String hostName) {
		boolean result = false;
		Uri uri = Uri.parse(hostName);
		if ("appstore".equals(uri.getScheme()) && "events".equals(uri.getHost())) {
			Set<String> apps = EventStore.getApps(context);

			// With no stored apps this returns false even for a query-less URI.
			if (apps.size() > 0) {
				List<String> appQueries = uri.getQueryParameters("app");

				if (appQueries.size() > 0) {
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
	public Object getContent(String hostName) {
		Object result = null;
		Uri uri = Uri.parse(hostName);
		if ("appstore".equals(uri.getScheme()) && "events".equals(uri.getHost())) {

			Set<String> apps = EventStore.getApps(context);
			List<String> appQueries = uri.getQueryParameters("app");
			ArrayList<String> selectedApps = new ArrayList<String>();

			for (String app : apps) {
				// With no app parameter, every stored app is selected.
				if (appQueries.size() == 0 || appQueries.contains(app)) {
					selectedApps.add(app);
				}
			}
			// Exactly one app parameter yields a single MapContent, or null when that app isn't
			// stored; none or several yield a ListContent, which may be empty.
			if (appQueries.size() == 1) {
				if (selectedApps.size() == 1) {
					result = createAppContent(selectedApps.get(0));
				}
			} else {
				// Create list content.
				List<Content> appContent = new ArrayList<Content>();
				for (String app : selectedApps) {
					appContent.add(createAppContent(app));
				}

				result = new ListContent(appContent);
			}
		}

		return result;
	}

	private Content createAppContent(String app) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("app_name", app);

		return new MapContent(values);
	}

	@Override
	public void attach(ContentChangeListener callback) {
		// Registering here means detach must run to remove this provider from EventStore.
		EventStore.addListener(this);
		this.callback = callback;
	}

	@Override
	public void detach() {
		EventStore.removeListener(this);
		callback = null;
	}

	@Override
	public Uri getUri(String hostName) {
		throw new UnsupportedOperationException("getUri(String) not supported.");
	}

	@Override
	public void onEventsChanged() {
		// Events may arrive before attach or after detach, when no callback is set.
		if (callback != null) {
			callback.onContentChanged("");
		}
	}
}
