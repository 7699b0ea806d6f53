// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.QueryEnumerator), which can't run on this
// JVM (its storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The rows of one query run, walked in order or read by index.
 */
public class QueryEnumerator implements Iterator<QueryRow> {
    private final List<QueryRow> rows;
    private int next;

    QueryEnumerator(List<QueryRow> rows) {
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public QueryRow getRow(int index) {
        return rows.get(index);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public QueryRow next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(next++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
