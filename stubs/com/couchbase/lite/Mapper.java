// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.Mapper), which can't run on this JVM (its
// storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import java.util.Map;

/**
 * A view's map function: called with each document's properties (with "_id" and "_rev"), emits
 * index rows.
 */
public interface Mapper {
    void map(Map<String, Object> document, Emitter emitter);
}
