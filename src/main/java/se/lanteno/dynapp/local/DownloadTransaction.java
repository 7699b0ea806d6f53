/*
 * Groups downloaded files so that they replace their cached copies together. stage writes each
 * stream to a temp file through the shared LocalCache and records the target path against the temp
 * name. commit renames every staged file into place, then clears the map and removes all temp
 * files. A failed rename is logged and does not stop the remaining entries; staging the same path
 * twice keeps only the latest temp name.
 */
package se.lanteno.dynapp.local;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DownloadTransaction {

    private static final String TAG = DownloadTransaction.class.getSimpleName();

    private final ConcurrentMap<String, String> pendingFiles;

    private final Context context;

    public DownloadTransaction(Context context) {
        this.context = context;
        this.pendingFiles = new ConcurrentHashMap<String, String>();
    }

    public void stage(String path, InputStream is) throws IOException {
        String tempName = LocalCacheFactory.getInstance(context).storeTempFile(context, is);
        pendingFiles.put(path, tempName);
    }

    public void commit() {
        for (Map.Entry<String, String> entry : pendingFiles.entrySet()) {
            String path = entry.getKey();
            if (!LocalCacheFactory.getInstance(context).rename(context, entry.getValue(), path)) {
                Log.e(TAG, "Failed to rename file: " + path);
            }
        }
        pendingFiles.clear();
        // This deletes every prefixed temp file in the data directory, including one whose rename
        // just failed and any staged by another transaction.
        discardTempFiles();
    }

    public void discardTempFiles() {
        LocalCacheFactory.getInstance(context).clearTempFiles(context);
    }

}
