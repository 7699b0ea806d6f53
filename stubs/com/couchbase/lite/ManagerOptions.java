// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.ManagerOptions), which can't run on this
// JVM (its storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

/**
 * Options of a Manager; the app only passes Manager.DEFAULT_OPTIONS, which sets nothing.
 */
public class ManagerOptions {
}
