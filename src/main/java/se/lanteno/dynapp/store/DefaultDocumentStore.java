/*
 * Implements the document store factory on top of DocumentTable. Reading the latest document JSON
 * and applying deltas each build a fresh DocumentTable over the application context, and each call
 * for content access returns a new DefaultDocumentStoreProvider, so no table or provider is reused
 * between calls.
 */
package se.lanteno.dynapp.store;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

import se.lanteno.dynapp.content.ContentSource;

/**
 * Default document store uses a SQL database to store documents and update.
 * 
 */
public class DefaultDocumentStore implements DocumentStoreFactory {

    private final Context appContext;

    public DefaultDocumentStore(Context context) {
        // Keeping only the application context means the store does not hold on to the activity or
        // service context passed in.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public String getDocumentJson(StoreConfig descriptor) {
        return new DocumentTable(appContext, descriptor).getLast();
    }

    @Override
    public void applyDeltas(StoreConfig storeConfig) throws IOException, JSONException {
        new DocumentDeltaApplier().readDeltas(appContext, new DocumentTable(appContext, storeConfig), storeConfig);
    }

    @Override
    public ContentSource createContentProvider(Context context, StoreConfig descriptor) {
        return new DefaultDocumentStoreProvider(context, descriptor);
    }

}
