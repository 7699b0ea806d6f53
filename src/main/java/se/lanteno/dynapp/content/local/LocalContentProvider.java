/*
 * Serves ContentSource requests from the local store by parsing each query string with
 * QueryUriParser into a ContentQuery and handing it to the LocalContentStore singleton. A random
 * session id, fixed for the life of the instance, ties this provider to GroupChangeRegistry:
 * setListener registers the listener under it, load reports the queried type under it, and close
 * unregisters it.
 */
package se.lanteno.dynapp.content.local;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import se.lanteno.dynapp.ThemeUpdateListener;
import se.lanteno.dynapp.content.ContentSource;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class LocalContentProvider implements ContentSource {
    private static final String LOG_TAG = LocalContentProvider.class.getSimpleName();

    private final String sessionId = UUID.randomUUID().toString();
    private final Context context;

    public LocalContentProvider(Context context) {
        // Only the application context is kept, so the provider does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean hasItem(String queryString) {
        boolean hasResults = false;

        try {
            // Parse or store failures are logged and reported as false, so the result does not
            // distinguish an error from an empty match.
            ContentQuery query = QueryUriParser.parse(queryString);
            hasResults = LocalContentStore.getInstance(context).hasResults(query);
        } catch (LocalQueryException e) {
            Log.e(LOG_TAG, "Could not fetch content for query: " + queryString);
        }

        return hasResults;
    }

    @Override
    public Object load(String queryString) {
        Object content = null;

        try {
            ContentQuery query = QueryUriParser.parse(queryString);
            // The group change is reported after parsing but before the store query, so it still
            // happens when that query fails; content stays null on any failure.
            GroupChangeRegistry.notifyGroupChanged(context, sessionId, query.getType());

            content = LocalContentStore.getInstance(context).query(query);
        } catch (LocalQueryException e) {
            Log.e(LOG_TAG, "Could not fetch content for query: " + queryString);
        }

        return content;
    }

    @Override
    public void setListener(ThemeUpdateListener listener) {
        GroupChangeRegistry.register(context, listener, sessionId);
    }

    @Override
    public void close() {
        GroupChangeRegistry.unregister(context, sessionId);
    }

    @Override
    public Uri getUri2(String queryString) throws IOException {
        // TODO: Implement support
        throw new IOException("getUri not implemented for " + LOG_TAG
                + ", yet.");
    }
}
