// Stand-in for Couchbase Lite 1.x (com.couchbase.lite.android.AndroidContext), which can't run on
// this JVM (its storage is native Android SQLite code). Written from the calls the app makes.
package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

/**
 * Gives the Manager the app's files dir, under which the databases are kept.
 */
public class AndroidContext {
    private final Context context;

    public AndroidContext(Context context) {
        this.context = context;
    }

    public File getFilesDir() {
        return context.getFilesDir();
    }
}
