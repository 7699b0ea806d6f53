// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.Emitter), which can't run on this JVM (its
// storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

/**
 * Adds a row (key, value) for the mapped document to a view's index.
 */
public interface Emitter {
    void emit(Object key, Object value);
}
