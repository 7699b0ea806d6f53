package se.lanteno.dynapp;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.signature.SignatureBytes;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.signature.SignatureVerificationException;
import se.lanteno.dynapp.signature.SignatureVerifier;
import se.lanteno.dynapp.signature.VerifyingInputStream;
import se.lanteno.dynapp.sync.GroupChangeRegistry;
import se.lanteno.dynapp.sync.LocalManifest;

/**
 * Read only data store for the dynapp client.
 */
public class DynappDataStore {

    /**
     * Log tag derived from the class name, so it follows renames.
     */
    private static final String TAG = DynappDataStore.class.getSimpleName();

    /**
     * Fixed once at construction from screen density. When true, openStream and getUri swap the
     * key for its high-resolution variant before any lookup.
     */
    private boolean highResolution;

    /**
     * Loaded on the first getManifestEntry call and then kept for the life of this store.
     */
    private LocalManifest manifest;

    protected final Context appContext;

    private final String namespace;

    /**
     * Left null if the verifier cannot be built. The failure is only logged.
     */
    private SignatureVerifier signatureVerifier;

    public DynappDataStore(Context context) {
        this(context, null);
    }

    public DynappDataStore(Context context, String namespace) {
        // Holds the application context so the store does not keep an Activity alive.
        this.appContext = context.getApplicationContext();
        this.namespace = namespace;
        highResolution = isHighDensity();
        // Verifier errors are logged, not thrown, so construction always completes.
        initSignatureVerifier();
    }

    private void initSignatureVerifier() {
        try {
            signatureVerifier = new SignatureVerifier(appContext);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create signature verifier", e);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Failed to create signature verifier", e);
        }
    }

    /**
     * Checks if data exists for this key in the local cache.
     *
     * @param key the key for a dataitem.
     * @return true if dataitem exists in local cache.
     */
    public boolean existsLocally(String key) {
        return LocalCacheFactory.getInstance(appContext).exists(appContext, key);
    }

    public InputStream openStream(String key) throws IOException {
        // The key is rewritten first so that the sync notice, the cache read and the signature
        // lookup all use the same high-resolution key.
        if (highResolution) {
            key = LocalCacheFactory.getInstance(appContext).getDensityName(appContext, key);
        }
        // Listeners are notified before the stream is opened, even if opening then fails.
        syncIfNeeded(key);
        InputStream is = LocalCacheFactory.getInstance(appContext).openStream(appContext, key, false);

        SignatureBytes sig = SignatureStore.getInstance(appContext).getSignature(key);

        // The caller gets the cached bytes wrapped together with the signature stored for this
        // key.
        return new VerifyingInputStream(appContext, is, sig);
    }

    /**
     * Returns a verified string value. Will throw an exception if verification failed.
     * Verification failure will also trigger a sync of the failing item.
     */
    public String readVerifiedString(String key) throws IOException {
        InputStream is = null;
        try {
            is = LocalCacheFactory.getInstance(appContext).openStream(appContext, key, false);
            byte[] data = IoUtils.readBytes(is);
            SignatureBytes sig = SignatureStore.getInstance(appContext).getSignature(key);

            try {
                signatureVerifier.verifyOnce(data, sig);
            } catch (SignatureVerificationException ex) {
                // A resync of the failing item is requested before rethrowing, so a bad local copy
                // gets fetched again.
                SyncScheduler.requestSyncItem(appContext, key);
                Log.e(TAG, "Signature for dataitem is wrong, " + key, ex);
                throw ex;
            }

            String value = new String(data, "UTF-8");

            // Listeners are notified only after verification and decoding have both succeeded.
            syncIfNeeded(key);
            return value;
        } catch (Exception ex) {
            // Every failure, including a verification failure or an IOException, reaches the
            // caller as a new IOException with the original as cause.
            throw (IOException) new IOException("Failed to access "+key).initCause(ex);
        } finally {
            IoUtils.closeQuietly((Closeable) is);
        }
    }

    /**
     * No signature check and no sync notification, unlike readVerifiedString.
     */
    public String readString(String key) throws IOException {
        InputStream is = null;
        try {
            is = LocalCacheFactory.getInstance(appContext).openStream(appContext, key, false);
            return IoUtils.readString(is);
        } finally {
            IoUtils.closeQuietly((Closeable) is);
        }
    }

    public File getFile(String key) throws FileNotFoundException {
        // Resolves directly under the data directory, bypassing the local cache and the
        // high-resolution key.
        File f = new File(AppBootstrap.getDataDir(appContext), key);
        if (f.canRead()) {
            // Notifies only when the file is readable. Otherwise the caller gets
            // FileNotFoundException.
            syncIfNeeded(key);
            return f;
        }
        throw new FileNotFoundException(f.toString());
    }

    public Uri getUri(String key) throws FileNotFoundException {
        if (highResolution) {
            key = LocalCacheFactory.getInstance(appContext).getDensityName(appContext, key);
        }
        Uri value = LocalCacheFactory.getInstance(appContext).getUri(appContext, key);
        syncIfNeeded(key);
        return value;
    }

    /**
     * Fetches a manifest entry for the specified key. The manifest will be loaded the first
     * time this method is called.
     *
     * @param key the key for a dataitem in .manifest.json
     * @return the value for .manifest.json[key]
     */
    public String getManifestEntry(String key) throws IOException {
        if (manifest == null) {
            LocalManifest loaded = new LocalManifest();
            // The manifest is read unverified through readString.
            loaded.parseJson(readString(".manifest.json"));
            manifest = loaded;
        }

        return manifest.getItemEtag(key);
    }

    /**
     * Registers a ThemeUpdateListener for when a dataitem referenced by key changes.
     * @param key dataitem id
     */
    public static void syncItem(Context context, ThemeUpdateListener listener, String key) {
        GroupChangeRegistry.register(context, listener, key);
    }

    /**
     * Unregisters a listener for dataitem identified by key.
     * @param key dataitem id
     */
    public static void syncKey(Context context, String key) {
        GroupChangeRegistry.unregister(context, key);
    }

    /**
     * Signals that dataitem indexed by key has been changed.
     * This will cause any listeners to be notified.
     */
    public static void syncKeyValue(Context context, String key, String value) {
        GroupChangeRegistry.notifyGroupChanged(context, key, value);
    }

    /**
     * Trigger a notification to listeners if this dataitem can be found in local cache.
     */
    private void syncIfNeeded(String key) {
        // With no namespace nothing is notified. Otherwise the namespace is the group and the key
        // is the value.
        if (namespace != null && existsLocally(key)) {
            GroupChangeRegistry.notifyGroupChanged(appContext, namespace, key);
        }
    }

    private boolean isHighDensity() {
        return isHighDensityDisplay(appContext);
    }

    private boolean isHighDensityDisplay(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Cutoff at 200 dpi. For example, hdpi (240) counts as high density and mdpi (160) does
        // not.
        return metrics.densityDpi >= 200;
    }
}
