// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.DatabaseOptions), which can't run on this
// JVM (its storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

/**
 * How Manager.openDatabase opens a database: whether a missing one is created, and the
 * encryption key (this stand-in stores unencrypted, so it refuses a key).
 */
public class DatabaseOptions {
    private boolean create;
    private Object encryptionKey;

    public void setCreate(boolean create) {
        this.create = create;
    }

    public void setEncryptionKey(Object encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    boolean isCreate() {
        return create;
    }

    Object getEncryptionKey() {
        return encryptionKey;
    }
}
