/*
 * Keeps an in-memory map from item name to SyncItem plus one manifest-wide etag, and converts the
 * map to and from a JSON object keyed by item name. load() reads the stored JSON and takes the
 * etag from shared preferences; save() writes the JSON and, only when asked, the etag too. The
 * static helpers put an etag in quotes for an If-None-Match request header and take the quotes off
 * a response's ETag header, so callers handle etags unquoted throughout.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.local.LocalCacheFactory;

// Persistent manifest of synced items
// Manages etags for change detection and synchronizing
public class LocalManifest {
    private static final String TAG = LocalManifest.class.getSimpleName();
    private Map<String, SyncItem> entries = new HashMap<>();
    private String etag;


    public LocalManifest() {
    }

    /**
     * A null etag adds no header, which leaves the request unconditional; otherwise abc is sent as
     * the quoted value "abc".
     */
    public static void addIfNoneMatch(HttpMessage message, String etag) {
        if (etag == null) {
            return;
        }
        message.setHeader("If-None-Match", "\"" + etag + "\"");
    }

    /**
     * Returns null for a null message or a missing header; every double quote is removed, not only
     * the outer pair.
     */
    public static String getEtag(HttpMessage response) {
        String etag = null;
        if ((response != null) && (response.getFirstHeader("ETag") != null)) {
            String etagValue = response.getFirstHeader("ETag").getValue();
            // strip the quotes around the etag value
            etag = etagValue.replaceAll("\"", "");
        }
        return etag;
    }

    /**
     * Any IOException, whether the file can't be read or its JSON fails to parse in parseJson,
     * yields an empty manifest with a null etag instead of failing.
     */
    public static LocalManifest load(Context context) throws IOException {
        DynappDataStore dataStore = new DynappDataStore(context);

        try {
            String json = dataStore.readString(".manifest.json");
            LocalManifest rval = new LocalManifest();
            rval.parseJson(json);
            rval.loadEtag(context);
            return rval;
        } catch (IOException ex) {
            LocalManifest rval = new LocalManifest();
            return rval;
        }
    }

    private void loadEtag(Context context) {
        // The preference file and the key share one name, and saveEtag writes the same pair.
        etag = context.getSharedPreferences("dynapp.local.manifest.etag", Context.MODE_PRIVATE).getString("dynapp.local.manifest.etag", null);
    }

    public String getItemEtag(String key) {
        SyncItem item = entries.get(key);
        if (item != null) {
            return item.getEtag();
        }
        return null;
    }

    public void put(SyncItem item) {
        entries.put(item.getName(), item);
    }

    public void remove(Collection<String> names) {
        for (String name : names) {
            entries.remove(name);
        }
    }

    /**
     * Returns the map's live key view, so removing names from it drops entries, and later put()
     * calls show through.
     */
    public Set<String> getNames() {
        return entries.keySet();
    }

    /**
     * Live values view, shared with the map in the same way as getNames().
     */
    public Collection<SyncItem> getItems() {
        return entries.values();
    }

    /**
     * Builds into a new map and swaps it in only after every key parses, so a JSONException leaves
     * the current entries untouched and surfaces as an IOException. Example: {"a":{...},"b":"x1"}
     * builds a from its object and b through the old etag-only constructor.
     */
    public void parseJson(String json) throws IOException {
        Map<String, SyncItem> newEntries = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray names = obj.names();
            if (names == null) {
                names = new JSONArray();
            }
            for (int i = 0; i < names.length(); i++) {
                String key = names.optString(i, null);
                SyncItem item;
                try {
                    item = new SyncItem(key, obj.getJSONObject(key));
                } catch (JSONException ex) {
                    // old style - etag value only
                    item = new SyncItem(key, obj.getString(key));
                }
                newEntries.put(key, item);
            }

            entries = newEntries;
        } catch (JSONException ex) {
            throw new IOException("Failed to populate index: " + ex);
        }
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String toJson() throws IOException {
        try {
            JSONObject obj = new JSONObject();
            for (String key : entries.keySet()) {
                SyncItem item = entries.get(key);
                obj.put(key, item.toJson());
            }
            return obj.toString();
        } catch (JSONException ex) {
            throw new IOException("Failed to serialize index: " + ex);
        }
    }

    public void save(Context context) throws IOException {
        save(context, false);
    }

    // Optionally persists the manifest etag as well
    public void save(Context context, boolean keep_etag) throws IOException {
        // Writes through LocalCacheFactory, while load() reads through DynappDataStore; both use
        // the name .manifest.json.
        byte[] data = toJson().getBytes("UTF-8");
        ByteArrayInputStream in = new ByteArrayInputStream(data);

        LocalCacheFactory.getInstance(context).save(context, ".manifest.json", in);

        // With false, the etag previously saved in preferences is kept, so an in-memory setEtag()
        // does not persist unless this is called with true.
        if (keep_etag) {
            saveEtag(context);
        }
    }

    // Method for saving etag after save()
    private void saveEtag(Context context) {
        // apply() writes asynchronously, so the etag may reach disk after this method returns.
        context.getSharedPreferences("dynapp.local.manifest.etag", Context.MODE_PRIVATE).edit().putString("dynapp.local.manifest.etag", etag).apply();
    }
}
