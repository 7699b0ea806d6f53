/*
 * File-based cache store that keeps each entry as a file named by its URL inside a dynappCache
 * folder under the app's cache directory. Each path is checked to resolve strictly inside that
 * folder before it is written, read or deleted. Entry metadata and body come from CacheEntry. The
 * expiry checks add the entry's timing values to the file's last-modified time and compare the sum
 * with the current time. isUsable runs first in every read and check, and it deletes entries that
 * are past their longest window or cannot be opened.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import se.lanteno.dynapp.IoUtils;

public class DefaultCacheStore implements CacheStorage {

    private static final String TAG = DefaultCacheStore.class.getSimpleName();

    @Override
    public void write(Context context, String url, InputStream responseBody, int systemTime, int maxAge, int staleIfError) {
        try {
            // Write failures are logged and swallowed, so callers get no exception and no entry.
            writeEntry(context, url, responseBody, systemTime, maxAge, staleIfError);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void writeEntry(Context context, String url, InputStream responseBody, int systemTime, int maxAge, int staleIfError) throws IOException {
        File directory = getCacheDirectory(context);
        File file = new File(directory, url);
        // URLs that resolve outside the cache folder, such as one starting with ../, are rejected
        // before any file is created.
        if (!isInDirectory(directory, file)) {
            throw new FileNotFoundException("No such file: "+file.getName());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // The response stream is consumed through CacheEntry and its body bytes are written in
            // full; the output file is closed even when reading fails.
            CacheEntry cache = new CacheEntry(responseBody, systemTime, maxAge, staleIfError);
            if (cache.getBody() != null) {
                out.write(IoUtils.readBytes(cache.getBody()));
            }
        } finally {
            out.close();
        }
    }

    /**
     * Returns the entry's open body stream, which the caller must close, or null when the entry is
     * not usable or cannot be opened.
     */
    @Override
    public InputStream read(Context context, String url) {
        InputStream result = null;
        try {
            if (isUsable(context, url)) {
                CacheEntry entry = openEntry(getCacheFile(context, url));
                result = entry.getBody();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Throws FileNotFoundException both for paths outside the cache folder and for unreadable
     * files, so callers handle both through IOException.
     */
    protected File getCacheFile(Context context, String url) throws FileNotFoundException {
        File directory = getCacheDirectory(context);
        File result = new File(directory, url);
        if (!isInDirectory(directory, result) || !result.canRead()) {
            throw new FileNotFoundException("No such file: "+result.getName());
        }
        return result;
    }

    /**
     * The entry's header is read at once; a caller that needs only the header closes its body.
     */
    protected CacheEntry openEntry(File result) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(result);
        return new CacheEntry(in);
    }

    @Override
    public void delete(Context context, String url) {
        File directory = getCacheDirectory(context);
        File file = new File(directory, url);
        // Paths outside the cache folder are ignored, and the result of File.delete is not
        // checked.
        if (isInDirectory(directory, file)) {
            file.delete();
        }
    }

    @Override
    public boolean isCached(Context context, String url) {
        boolean result = false;
        if (isUsable(context, url)) {
            try {
                File cachedFile = getCacheFile(context, url);
                // Only the metadata is needed here, so the body stream is closed at once; isUsable
                // above may already have deleted the entry.
                CacheEntry metadata = openEntry(cachedFile);
                IoUtils.closeQuietly(metadata.getBody());
                long modified = cachedFile.lastModified();
                long now = System.currentTimeMillis();
                // Cached while now is before last-modified plus getFormatVersion().
                long expireTime = metadata.getFormatVersion() + modified;
                result = (now < expireTime);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean isFresh(Context context, String url) {
        boolean result = false;
        if (isUsable(context, url)) {
            try {
                File cachedFile = getCacheFile(context, url);
                CacheEntry metadata = openEntry(cachedFile);
                IoUtils.closeQuietly(metadata.getBody());
                long modified = cachedFile.lastModified();
                long now = System.currentTimeMillis();
                long expireTime = metadata.getFormatVersion() + modified;
                // Adds getMaxAge() on top of the same base. With getFormatVersion() 1000 and
                // getMaxAge() 5000, an entry modified at time T is fresh until T + 6000.
                expireTime = metadata.getMaxAge() + expireTime;
                result = (now < expireTime);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean needsRefresh(Context context, String url) {
        boolean result = false;
        if (isUsable(context, url)) {
            try {
                File cachedFile = getCacheFile(context, url);
                CacheEntry metadata = openEntry(cachedFile);
                IoUtils.closeQuietly(metadata.getBody());
                long modified = cachedFile.lastModified();
                long now = System.currentTimeMillis();
                long expireTime = metadata.getFormatVersion() + modified;
                // Uses getChecksum() in place of getMaxAge(), and returns true while now is still
                // inside that window.
                expireTime = metadata.getChecksum() + expireTime;
                result = (now < expireTime);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns true only for a readable entry inside the folder that is still within its longest
     * window. It has a side effect: it deletes the file when that window has passed or the entry
     * cannot be opened.
     */
    public boolean isUsable(Context context, String url) {
        boolean result = false;
        File directory = getCacheDirectory(context);
        File file = new File(directory, url);
        if (isInDirectory(directory, file) && file.canRead()) {
            try {
                CacheEntry entry = openEntry(file);
                IoUtils.closeQuietly(entry.getBody());
                // The longer of getMaxAge() and getChecksum() sets the window. With
                // getFormatVersion() 1000, getMaxAge() 5000 and getChecksum() 20000, the entry
                // stays usable until last-modified + 21000.
                int maxAge = entry.getFormatVersion()
                        + Math.max(entry.getMaxAge(), entry.getChecksum());
                if (System.currentTimeMillis() > maxAge + file.lastModified()) {
                    delete(context, url);
                    // Not usable anymore, slated for deletion
                } else {
                    result = true;
                }
            } catch (IOException e) {
                result = false;
                delete(context, url);
            }
        }
        return result;
    }

    private static boolean isInDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The added separator keeps a sibling such as dynappCacheOther from passing the prefix
            // test; any canonicalisation error counts as outside.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    protected File getCacheDirectory(Context context) {
        // mkdirs runs on every call, so the folder exists even after the system has cleared the
        // cache directory.
        File file = new File(context.getCacheDir(), "dynappCache");
        file.mkdirs();
        return file;
    }
}
