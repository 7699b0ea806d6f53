/*
 * Holds one store entry parsed from the stores JSON array: download URL, name, optional locale,
 * sync mode and auth type. Parsing logs and skips bad entries, and unknown sync or authtype values
 * fall back to ALWAYS and NONE. The config builds the HTTP GET for its update feed and asks the
 * store's document factory for the Last-Event-ID value. It also names the per-store cache file
 * that the update step writes and deletes.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.sync.SyncService;

public class StoreConfig {

	private static final String tag = StoreConfig.class.getSimpleName();

	private String url;
	private String name;
	private String locale;
	private boolean defaultLocale;
	private SyncMode syncMode;
	private StoreOrigin authType;

	public static List<StoreConfig> parseList(JSONObject json)
			throws JSONException {
		JSONArray stores = json.getJSONArray("stores");
		int length = stores.length();
		List<StoreConfig> sources = new ArrayList<StoreConfig>();

		for (int i = 0; i < length; ++i) {
			try {
				JSONObject store = stores.getJSONObject(i);
				sources.add(StoreConfig.fromJson(store));
			} catch (Exception ex) {
				Log.e(tag, "Invalid configuration", ex);
			}
		}

		return sources;
	}

	private static StoreConfig fromJson(JSONObject store) throws JSONException {
		StoreConfig source = new StoreConfig();
		source.url = store.getString("url");
		source.name = store.getString("name");

		// A null fallback gives null when the key is absent, which getStoreKey, getCacheFile and
		// toString treat as no locale.
		source.locale = store.optString("locale", null);
		source.defaultLocale = store.optBoolean("defaultlocale", false);
		try {
			source.syncMode = SyncMode.valueOf(store
					.optString("sync", SyncMode.ALWAYS.name()).toUpperCase());
		} catch (IllegalArgumentException iae) {
			source.syncMode = SyncMode.ALWAYS;
		}

		try {
			source.authType = StoreOrigin.valueOf(store.optString("authtype",
					StoreOrigin.NONE.name()).toUpperCase());

		} catch (IllegalArgumentException iae) {
			source.authType = StoreOrigin.NONE;
		}

		return source;
	}

	public String getLocale() {
		return locale;
	}

	public boolean isDefaultLocale() {
		return defaultLocale;
	}

	public String getName() {
		return name;
	}

	public String getStoreKey() {
		// For example, name news with locale sv gives news-sv, and with no locale gives news.
		// StoreDatabase uses this as its per-store key.
		return name + (locale != null ? "-" + locale : "");
	}

	public SyncMode getSyncMode() {
		return syncMode;
	}

	@Override
	public String toString() {
		return name + " - " + url + " - " + (locale != null ? locale : "")
				+ " - " + syncMode + " - " + authType;
	}

	public HttpGet createRequest(Context context, AppConfig settings) {
		HttpGet request = new HttpGet(url);
		SyncService.addDynappHeaders(request);
		request.setHeader("Accept", "application/json");

		if (authType == StoreOrigin.DYNAPP) {
			// Only DYNAPP auth adds the auth and installation headers. Other types send just the
			// common and Accept headers.
			request.addHeader(settings.getAuthHeaderNonPreemptive());
			request.addHeader(settings.getInstallationHeader());
		}

		DocumentStoreFactory documentStoreFactory = DocumentStoreProvider
				.getInstance(context).getDocumentStore(name);

		// A non-null result is sent as Last-Event-ID, and null means the header is omitted.
		String eventId = documentStoreFactory.getDocumentJson(this);

		if (eventId != null) {
			request.setHeader("Last-Event-ID", eventId);
		}

		return request;
	}

	public File getCacheFile(Context context) {
		String localeSuffix = locale != null ? ("-" + locale) : "";
		// For example, store news with locale sv caches to update-news-sv.json in the app cache
		// directory.
		String fileName = "update-" + name + localeSuffix + ".json";
		return new File(context.getCacheDir(), fileName);
	}

	public void deleteCache(Context context) {
		getCacheFile(context).delete();
	}

}
