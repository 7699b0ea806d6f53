// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.Attachment), which can't run on this JVM
// (its storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A named attachment of a saved revision; its content is read back from the database's files.
 */
public class Attachment {
    private final SavedRevision revision;
    private final String name;
    private final String digest;
    private final Database database;

    Attachment(SavedRevision revision, String name, String digest, Database database) {
        this.revision = revision;
        this.name = name;
        this.digest = digest;
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public SavedRevision getRevision() {
        return revision;
    }

    /** A new stream over the content; the caller closes it. */
    public InputStream getContent() throws CouchbaseLiteException {
        File file = database.blobFile(digest);
        try {
            if (file != null) {
                return new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            // reported below
        }
        throw new CouchbaseLiteException("Content of attachment " + name + " is missing", CouchbaseLiteException.NOT_FOUND);
    }
}
