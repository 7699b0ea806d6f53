// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.QueryRow), which can't run on this JVM (its
// storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

/**
 * One row of a query: the emitted key and value and the document that emitted them.
 */
public class QueryRow {
    private final Database database;
    private final String documentId;
    private final Object value;

    QueryRow(Database database, String documentId, Object value) {
        this.database = database;
        this.documentId = documentId;
        this.value = value;
    }

    public String getDocumentId() {
        return documentId;
    }

    public Object getValue() {
        return value;
    }

    public Document getDocument() {
        return database.getDocument(documentId);
    }
}
