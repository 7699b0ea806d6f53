/*
 * Declares the storage operations the app uses for cached documents, each taking a Context so an
 * implementation can locate its storage. LocalCacheFactory chooses the implementation;
 * DefaultLocalCache implements them over files in the app data directory.
 */
package se.lanteno.dynapp.local;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface LocalCache {
    public InputStream openStream(Context context, String path, boolean adjustDensity) throws FileNotFoundException;
    public void save(Context context, String name, InputStream is) throws IOException;
    public String storeTempFile(Context context, InputStream is) throws IOException;
    public boolean rename(Context context, String from, String to);
    public void clearTempFiles(Context context);
    public boolean exists(Context context, String path);
    public void delete(Context context, String path) throws IOException;
    public String getDensityName(Context context, String name);
    public Uri getUri(Context context, String name) throws FileNotFoundException;
}
