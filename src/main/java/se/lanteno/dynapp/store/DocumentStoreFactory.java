package se.lanteno.dynapp.store;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

import se.lanteno.dynapp.content.ContentSource;

/**
 * Document store factory. A document store is responsible for managing the underlying storage of documents.
 *
 */
public interface DocumentStoreFactory {

    /**
     * The default store does nothing here.
     */
    void init(Context context);

    /**
     * The default store returns the value set by the last LAST delta.
     */
    String getDocumentJson(StoreConfig descriptor);

    /**
     * Applies document deltas from the store's cache file.
     */
    void applyDeltas(StoreConfig descriptor) throws IOException, JSONException;

    /**
     * Creates a content provider that gives access to the store's documents.
     */
    ContentSource createContentProvider(Context context, StoreConfig descriptor);

}
