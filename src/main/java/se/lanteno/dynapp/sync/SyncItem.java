/*
 * Holds one entry of the remote manifest: its name, etag, storage category and byte size. It is
 * built either from a manifest JSON entry or from a name and etag, and written back with toJson.
 * Only the etag can change after construction, through setEtag. Because equals and hashCode are
 * not overridden, lists and sets of these items compare them by identity.
 */
package se.lanteno.dynapp.sync;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information representing a data item that is a part of remote manifest.
 */
public class SyncItem {
    private String name;
    private String etag;
    private StorageMode category;
    private long size;

    public SyncItem(String name, JSONObject jsonEntry) {
        super();
        this.name = name;
        // A missing etag becomes the empty string, and a missing size becomes 0, so later
        // comparisons and sums never see null or an absent value.
        this.etag = jsonEntry.optString("etag", "");
        this.category = StorageMode.fromValue(jsonEntry.optString("cat"));
        this.size = jsonEntry.optLong("size", 0);
    }

    /**
     * Builds an item with no size information, so it adds nothing to byte totals or progress.
     */
    public SyncItem(String name, String etag) {
        this.name = name;
        this.etag = etag;
        this.category = StorageMode.TRANSACTION; // Default mode
        this.size = 0;
    }

    public String getName() { return name; }

    public StorageMode getCategory() { return this.category; }

    public String getEtag() { return etag; }

    public long getSize() { return size; }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Writes the category only when it is set and the size only when it is positive, so an item
     * built from a name and etag yields just its etag and category. Any JSONException is rethrown
     * as an IOException.
     */
    public JSONObject toJson() throws IOException {
        try {
            JSONObject obj = new JSONObject();
            obj.put("etag", etag);
            if (category != null) {
                obj.put("cat", category.getValue());
            }
            if (size > 0) {
                obj.put("size", size);
            }

            return obj;
        } catch (JSONException e) {
            throw new IOException("Failed to serialize index: " + e);
        }
    }

    @Override
    public String toString() {
        return "{\"name\": \"" + name + "\", \"etag\": \"" + etag + "\", \"size\": \"" + size + "\"}";
    }
}
