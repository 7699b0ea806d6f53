/*
 * Streams the store's cache file with Jackson, converting each top-level delta object into an
 * org.json JSONObject and handing it to the subclass's applyDelta one at a time, so the whole file
 * is never held as a single tree. Deltas are applied in file order. After the last one, the
 * table's pending URIs are synced; if reading or applying throws, the file is still closed and the
 * timing logged, but syncPendingUris is skipped.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.IoUtils;

/**
 * Reads and applies document deltas from a specified file.
 * 
 */
public abstract class DocumentDeltaReader {

    private static final String TAG = DocumentDeltaReader.class.getName();

    public void readDeltas(Context context, DocumentTable documentTable, StoreConfig descriptor)
            throws IOException, JSONException {
        long start = System.currentTimeMillis();
        FileInputStream fis = new FileInputStream(descriptor.getCacheFile(context));
        try {
            JsonParser parser = new MappingJsonFactory().createParser(new BufferedInputStream(fis));
            // Skip the leading tokens up to the array of deltas
            parser.nextToken();
            parser.nextToken();
            parser.nextToken();

            // Read one json object at a time
            while (true) {
                JsonToken token = parser.nextToken();
                // A null token means the end of the input has been reached.
                if (token == null) {
                    break;
                } else if (token == JsonToken.START_OBJECT) {
                    JsonNode node = parser.readValueAsTree();
                    JSONObject jsonObject;
                    // The Jackson tree is converted through its JSON text so subclasses can work
                    // with org.json types.
                    jsonObject = new JSONObject(node.toString());
                    applyDelta(documentTable, jsonObject);
                }
            }
        } finally {
            IoUtils.closeQuietly(fis);
            long duration = System.currentTimeMillis() - start;
            Log.d(TAG, String.format("Update parsing took %s ms.", duration));
        }
        // Runs only after every delta has been applied without an exception.
        documentTable.syncPendingUris(context);
    }

    protected abstract void applyDelta(DocumentTable documentTable, JSONObject delta) throws JSONException;

}
