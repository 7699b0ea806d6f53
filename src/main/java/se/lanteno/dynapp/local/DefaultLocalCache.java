package se.lanteno.dynapp.local;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.AppBootstrap;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.ViewUtils;

/**
 * Every name and path is resolved relative to the app data directory.
 */
public class DefaultLocalCache implements LocalCache {

    private static final String TAG = DefaultLocalCache.class.getSimpleName();

    @Override
    public void save(Context context, String name, InputStream is) throws IOException {
        FileOutputStream os = null;
        try {
            File file = new File(AppBootstrap.getDataDir(context), name);
            if (file.exists()) {
                file.delete();
            }
            os = new FileOutputStream(file);
            // Copies in 16 KiB chunks until read reports end of stream.
            byte[] buffer = new byte[16384];
            for (;;) {
                int nRead = is.read(buffer, 0, buffer.length);
                if (nRead == -1) {
                    break;
                }

                os.write(buffer, 0, nRead);
            }
        } finally {
            // A failure on close is logged, not thrown.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to store document " + name, e);
                }
            }
        }
    }

    @Override
    public String storeTempFile(Context context, InputStream is) throws IOException {
        FileOutputStream os = null;
        try {
            // The ".__DOWNLOAD" prefix is what clearTempFiles matches. The bare file name is
            // returned for later use with rename.
            File file = File.createTempFile(".__DOWNLOAD", null, AppBootstrap.getDataDir(context));
            if (file.exists()) file.delete();
            os = new FileOutputStream(file);
            IoUtils.copy(is, os);
            return file.getName();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to store document ", e);
                }
            }
        }
    }

    @Override
    public boolean rename(Context context, String from, String to) {
        // Returns false when the rename fails; no exception is raised.
        return new File(AppBootstrap.getDataDir(context), from).renameTo(new File(AppBootstrap.getDataDir(context), to));
    }

    @Override
    public void clearTempFiles(Context context) {
        File dataDir = AppBootstrap.getDataDir(context);
        // Deletes every prefixed file in the data directory, not just one caller's.
        for (File cacheFile : dataDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(".__DOWNLOAD");
            }
        })) {
            cacheFile.delete();
        }
    }

    @Override
    public InputStream openStream(Context context, String name, boolean withDensitySuffix) throws FileNotFoundException {
        String storeName = name;
        if (withDensitySuffix) {
            storeName = getDensityName(context, name);
        }
        return new FileInputStream(new File(AppBootstrap.getDataDir(context), storeName));
    }

    @Override
    public boolean exists(Context context, String name) {
        // Null or empty names count as absent. Otherwise the file must be readable, not just
        // present.
        if (name == null || name.equals("")) {
            return false;
        } else {
            return new File(AppBootstrap.getDataDir(context), name).canRead();
        }
    }

    @Override
    public void delete(Context context, String path) {
        File file = new File(AppBootstrap.getDataDir(context), path);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public String getDensityName(Context context, String name) {
        int ix = name.lastIndexOf(".");
        if (ix > 0) {
            int scale = findDensityScale(context, name);
            if (scale > 1) {
                return name.substring(0, ix) + "@" + scale + "x" + name.substring(ix);
            }
        }
        return name;
    }

    /**
     * Only jpg and png names, case-insensitive, get a variant. Tries from the density bucket down
     * to 2 and returns the first one stored, or 1 if none exists.
     */
    public int findDensityScale(Context context, String name) {
        int ix = name.lastIndexOf(".");
        if (ix > 0) {
            int maxScale = ViewUtils.densityBucket(context);
            String ext = name.substring(ix + 1).toLowerCase();
            if ("jpg".equals(ext) || "png".equals(ext)) {
                // Resolve hi-res version
                for (int scale = maxScale; scale > 1; scale--) {
                    String hiResCandidate = name.substring(0, ix) + "@" + scale + "x" + name.substring(ix);
                    if (exists(context, hiResCandidate)) {
                        return scale;
                    }
                }
            }
        }
        return 1;
    }

    @Override
    public Uri getUri(Context context, String name) throws FileNotFoundException {
        File file = new File(AppBootstrap.getDataDir(context), name);
        // An unreadable file fails here instead of yielding a Uri to nothing.
        if (!file.canRead()) throw new FileNotFoundException(file.toString());
        return Uri.fromFile(file);
    }

}
