package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores values in shared preferences.
 */
public class PreferencesStore implements KeyValueStore {

    private final SharedPreferences prefs;

    /**
     * Temporary editor instance used as a transaction.
     * NULL == no transaction.
     */
    private SharedPreferences.Editor pendingEditor;

    /**
     * Set by commit. endTransaction commits only when this is set, and otherwise drops the
     * pending edits.
     */
    private boolean inTransaction;

    PreferencesStore(Context ctx, String name) {
        prefs = ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    @Override
    public synchronized void beginTransaction() {
        // Only one transaction may be open at a time. A second begin throws.
        if (pendingEditor != null) {
            throw new IllegalStateException("Transaction already begun");
        }
        pendingEditor = prefs.edit();
    }

    @Override
    public void commit() {
        // Without this call, endTransaction discards everything written since beginTransaction.
        inTransaction = true;
    }

    @Override
    public synchronized void endTransaction() {
        if (inTransaction && pendingEditor != null) {
            pendingEditor.commit();
        }
        inTransaction = false;
        // Both are reset whatever the outcome, so a new transaction can begin.
        pendingEditor = null;
    }

    @Override
    public void putString(String key, String value) {
        // Writes are only accepted between beginTransaction and endTransaction.
        if (pendingEditor == null) {
            throw new IllegalStateException("putString not in transaction");
        }
        pendingEditor.putString(key, value);
    }

    @Override
    public void clear() {
        // Ignores any open transaction and commits at once.
        prefs.edit().clear().commit();
    }
}
