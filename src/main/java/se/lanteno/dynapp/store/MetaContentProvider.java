/*
 * Serves the store manifest JSON read through StoreRegistry.loadStoreJson. An address with no path
 * returns the whole manifest; an address with a path returns {"stores": [...]} holding every entry
 * of "stores" whose "name" equals the first segment, with a display "language" added from the
 * entry's "locale". The manifest is read at construction and read again in onThemeUpdated.
 * setListener passes this provider to DynappDataStore.syncItem under a random session id, and
 * close calls syncKey with that same id.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.content.JsonContent;
import se.lanteno.dynapp.helpers.FormatUtils;

public class MetaContentProvider implements ThemeUpdateListener, ContentSource {

    private static final String TAG = MetaContentProvider.class.getSimpleName();

    private final String sessionId = UUID.randomUUID().toString();
    private final Context appContext;
    private DynappDataStore configSource;
    /**
     * Null when loading failed; hasItem then reports false and load throws.
     */
    private JSONObject manifest;
    private ThemeUpdateListener listener;

    public MetaContentProvider(Context context) {
        this.appContext = context.getApplicationContext();
        this.configSource = new DynappDataStore(context.getApplicationContext(), sessionId);
        loadManifest();
    }

    private void loadManifest() {
        try {
            manifest = StoreRegistry.loadStoreJson(configSource);
        } catch (IOException e) {
            // A read failure leaves no manifest rather than propagating the error.
            manifest = null;
        }
    }

    @Override
    public boolean hasItem(String location) {
        if (manifest == null) {
            return false;
        }

        List<String> segments = Uri.parse(location).getPathSegments();
        // The root exists whenever a manifest was loaded.
        if (segments.size() == 0) {
            return true;
        } else {
            try {
                JSONArray stores = manifest.getJSONArray("stores");
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject storeConfig = stores.getJSONObject(i);
                    if (storeConfig.getString("name").equals(segments.get(0))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // A malformed manifest is logged and the item reported absent.
                Log.e(TAG, "Invalid store configuration", e);
            }
        }
        return false;
    }

    @Override
    public Object load(String location) throws IOException {
        return queryManifest(location);
    }

    public ContentNode queryManifest(String path) throws IOException {
        if (manifest == null) {
            throw new IOException("No store manifest present");
        }
        List<String> segments = Uri.parse(path).getPathSegments();
        if (segments.size() == 0) {
            return new JsonContent(manifest);
        } else {
            try {
                JSONArray stores = manifest.getJSONArray("stores");
                JSONArray match = new JSONArray();
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject storeConfig = stores.getJSONObject(i);
                    if (storeConfig.getString("name").equals(segments.get(0))) {
                        // The "locale" value is used as a language code and shown in that language
                        // itself: for "sv" the display language is "svenska", which is then passed
                        // to capitalize.
                        String language = storeConfig.optString("locale", null);
                        if (language != null) {
                            Locale locale = new Locale(language);
                            // The entry is changed in place, so the added "language" field stays
                            // in the cached manifest and also appears in later whole-manifest
                            // results.
                            storeConfig.put("language", FormatUtils.capitalize(locale.getDisplayLanguage(locale)));
                        }
                        // Every entry with the same name is included, so the result can hold more
                        // than one store.
                        match.put(storeConfig);
                    }
                }
                JSONObject wrapper = new JSONObject();
                wrapper.put("stores", match);
                return new JsonContent(wrapper);
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException with the original as the cause.
                IOException exception = new IOException(e.getMessage());
                exception.initCause(e);
                throw exception;
            }
        }
    }

    @Override
    public void setListener(ThemeUpdateListener listener) {
        this.listener = listener;
        // Passes this provider, not the given listener, so updates arrive in onThemeUpdated and
        // are forwarded from there.
        DynappDataStore.syncItem(appContext, this, sessionId);
    }

    @Override
    public void close() {
        DynappDataStore.syncKey(appContext, sessionId);
        listener = null;
    }

    @Override
    public void onThemeUpdated(String theme) {
        // A new data store is created with the same session id before the manifest is reloaded.
        this.configSource = new DynappDataStore(appContext, sessionId);
        loadManifest();
        if (listener != null) {
            // The downstream listener receives an empty theme string, not the theme value passed
            // in.
            listener.onThemeUpdated("");
        }
    }

    @Override
    public Uri getUri2(String sourceAddress) throws IOException {
        throw new IOException("Operation not supported.");
    }


}
