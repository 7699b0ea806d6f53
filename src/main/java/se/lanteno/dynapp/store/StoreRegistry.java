package se.lanteno.dynapp.store;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.LocalizationManager;

public class StoreRegistry {

	private final static String tag = StoreRegistry.class.getSimpleName();

	private final List<StoreConfig> stores = new ArrayList<StoreConfig>();

	public static StoreRegistry load(DynappDataStore dataStore)
			throws IOException, JSONException {
		StoreRegistry registry = new StoreRegistry();
		JSONObject storeJson = loadStoreJson(dataStore);
		if (storeJson != null) {
			registry.stores.addAll(StoreConfig.parseList(storeJson));
		}
		return registry;
	}

	public List<StoreConfig> getStores() {
		return Collections.unmodifiableList(stores);
	}

	public StoreConfig resolve(String uri) {
		StoreConfig storeConfig = null;
		if (TextUtils.isEmpty(uri)) {
			Log.w(tag, "Can not resolve store configuration without uri");
		} else {
			String language = LocalizationManager.getInstance().getLocale()
					.getLanguage();
			Uri uriObj = Uri.parse(uri);
			String name = uriObj.getAuthority();

			if (!TextUtils.isEmpty(uriObj.getScheme())
					&& uriObj.getScheme().equals("store")
					&& !TextUtils.isEmpty(name)) {
				storeConfig = findStore(language, name);
			}
		}

		return storeConfig;
	}

	private StoreConfig findStore(String language, String name) {
		StoreConfig default1 = null;
		for (StoreConfig store : stores) {
			if (store.getName().equals(name)) {
				// Later matches win: an entry with a null locale or the current language replaces
				// any earlier pick, and a default-locale entry is taken only if nothing was picked
				// yet. For example, with entries (news, en) and (news, sv, default) and language
				// de, the first entry is skipped and the sv default is returned.
				if (store.getLocale() == null || store.getLocale().equals(language) || (default1 == null && store.isDefaultLocale())) {
					default1 = store;
				}
			}
		}
		return default1;
	}
	
	public boolean matchesLocale(StoreConfig config) {
		String language = LocalizationManager.getInstance().getLocale()
				.getLanguage();
		StoreConfig resolved = findStore(language, config.getName());
		// True when config is the entry the current language resolves to, compared by locale.
		// False when no entry resolves or the locales differ.
		if (resolved != null) {
			if (resolved.getLocale() != null) {
				return resolved.getLocale().equals(config.getLocale());
			} else if (config.getLocale() == null) {
				return true;
			}
		}
		return false;
	}

	public static JSONObject loadStoreJson(DynappDataStore dataStore)
			throws IOException {
		try {
			// JSON parse errors in either file surface as StoreConfigException, so callers need to
			// handle only IOException.
			JSONObject rootJson = new JSONObject(
					dataStore.readVerifiedString("root.json"));
			String documentStorePath = rootJson.optString("documentstore");
			if (TextUtils.isEmpty(documentStorePath)) {
				return null;
			} else {
				return new JSONObject(
						dataStore.readVerifiedString(documentStorePath));
			}
		} catch (JSONException e) {
			throw new StoreConfigException(e);
		}
	}
}
