// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.Query), which can't run on this JVM (its
// storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

/**
 * A query over a view's rows in key order, reversed when descending, at most limit rows.
 */
public class Query {
    private final Database database;
    private final View view;
    private int limit = Integer.MAX_VALUE;
    private boolean descending;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    /** Brings the view's index up to date with the database and returns the rows. */
    public QueryEnumerator run() throws CouchbaseLiteException {
        return database.runQuery(view, limit, descending);
    }
}
