// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.CouchbaseLiteException), which can't run on
// this JVM (its storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

/**
 * Checked failure of a database operation, with an HTTP-like status (404 missing, 409 conflict).
 */
public class CouchbaseLiteException extends Exception {
    static final int BAD_REQUEST = 400;
    static final int NOT_FOUND = 404;
    static final int CONFLICT = 409;
    static final int INTERNAL = 500;
    static final int NOT_IMPLEMENTED = 501;

    private final int status;

    public CouchbaseLiteException(String message, int status) {
        super(message + " (status " + status + ")");
        this.status = status;
    }

    CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
        this.status = INTERNAL;
    }

    int getStatus() {
        return status;
    }
}
