/*
 * Applies one parsed delta to a DocumentTable by its "operation": DELETE removes the row for the
 * identifier, UPDATE stores parameters.object under it, and LAST stores parameters.last as text;
 * any other operation is logged and ignored.
 */
package se.lanteno.dynapp.store;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentDeltaApplier extends DocumentDeltaReader {

    private static final String TAG = DocumentDeltaApplier.class.getSimpleName();

    @Override
    public void applyDelta(DocumentTable documentTable, JSONObject jsonObject) throws JSONException {
        // A missing identifier becomes the empty string, but a missing "parameters" object throws
        // before any operation runs.
        String identifier = jsonObject.getJSONObject("parameters").optString("identifier", "");
        JSONObject object = null;
        try {
            if ("DELETE".equals(jsonObject.getString("operation"))) {
                documentTable.deleteByIdentifier(identifier);
            } else if ("UPDATE".equals(jsonObject.getString("operation"))) {
                object = jsonObject.getJSONObject("parameters").getJSONObject("object");
                documentTable.putDocument(identifier, object);
            } else if ("LAST".equals(jsonObject.getString("operation"))) {
                String last = jsonObject.getJSONObject("parameters").get("last").toString();
                documentTable.setLast(last);
            } else {
                Log.w(TAG, "Ignoring unknown type of delta operation: " + jsonObject);
            }
        } catch (JSONException e) {
            // The object is still null unless an UPDATE got as far as reading it. The error is
            // rethrown, which stops readDeltas before the remaining deltas are read.
            Log.e(TAG, String.format("Failed to parse %s: '%s'", identifier, object), e);
            throw e;
        }

    }

}
