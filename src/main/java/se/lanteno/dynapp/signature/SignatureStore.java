/*
 * Keeps a process-wide persistent map from content path to Base64 signature text, in a key-value
 * store named "SignatureStore". updateSignatures replaces the whole map from JSON. storeSignature
 * writes one entry inside the open batch when beginBatch has set active, or else in its own begin,
 * commit and end transaction. Readers get either the raw text or the decoded bytes.
 */
package se.lanteno.dynapp.signature;

import android.content.Context;
import android.util.Base64;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.KeyValueStore;
import se.lanteno.dynapp.KeyValueStoreFactory;

public class SignatureStore {

    private static SignatureStore instance;
    
    private final KeyValueStore store;
    
    private boolean active;
    
    public static synchronized SignatureStore getInstance(Context context) {
        if (instance == null ) {
            instance = new SignatureStore(context);
        }
        return instance;
    }
    
    /**
     * Clears all existing entries first, so any path absent from the new JSON has no signature
     * afterwards. The new values are then written in a single transaction.
     */
    public void updateSignatures(JSONObject signatures) throws JSONException {
        store.clear();

        Iterator<String> i = signatures.keys();
        store.beginTransaction();
        while (i.hasNext()) {
            String key = i.next();
            String value = signatures.getString(key);
            store.putString(key, value);
        }
        store.commit();
        store.endTransaction();
    }
    
    private SignatureStore (Context context) {
        this.store = KeyValueStoreFactory.getProvider(context).create(context, "SignatureStore");
    }
    
    /**
     * beginBatch and endBatch must be called as a pair. Between them, storeSignature puts entries
     * without committing them, and flush commits those entries while the batch stays open.
     */
    public synchronized void beginBatch () {
        store.beginTransaction();
        active = true;
    }
    
    public void flush () {
        store.commit();
    }

    public synchronized void endBatch () {
        store.endTransaction();
        active = false;
    }
    
    /**
     * A missing entry is an error here and throws SignatureVerificationException, unlike
     * lookupSignature, which returns null.
     */
    public SignatureBytes getSignature (String path) throws SignatureVerificationException {
        String base64 = store.getString(path, null);
        if (base64 != null) {
            return new SignatureBytes(Base64.decode(base64, Base64.NO_PADDING));
        } else {
            throw new SignatureVerificationException("Signature missing for " + path);
        }
    }

    public String lookupSignature(String path) {
        return store.getString(path, null);
    }

    public void storeSignature(String path, String signature) {
        if (active) {
            store.putString(path, signature);
        } else {
            store.beginTransaction();
            store.putString(path, signature);
            store.commit();
            store.endTransaction();
        }
    }

}
