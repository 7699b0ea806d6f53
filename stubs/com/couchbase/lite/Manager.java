// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.Manager), which can't run on this JVM (its
// storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;

/**
 * Opens the named databases kept under the app's files dir, each in "<name>.cblite2/".
 */
public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    private final File directory;

    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        directory = context.getFilesDir();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
    }

    public Database openDatabase(String name, DatabaseOptions options) throws CouchbaseLiteException {
        if (name == null || !name.matches("[a-z][a-z0-9_$()+-]*")) {
            throw new CouchbaseLiteException("Invalid database name " + name, CouchbaseLiteException.BAD_REQUEST);
        }
        if (options.getEncryptionKey() != null) {
            throw new CouchbaseLiteException("Databases are stored unencrypted here; no encryption key can be used",
                    CouchbaseLiteException.NOT_IMPLEMENTED);
        }
        File databaseDir = new File(directory, name + ".cblite2");
        if (!databaseDir.isDirectory() && !options.isCreate()) {
            throw new CouchbaseLiteException("Database " + name + " does not exist", CouchbaseLiteException.NOT_FOUND);
        }
        return new Database(name, databaseDir);
    }
}
