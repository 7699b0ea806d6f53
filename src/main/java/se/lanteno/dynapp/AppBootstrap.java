/*
 * Copies the packaged app data out of the APK assets into local storage on first run, or whenever
 * the forcebootstrap token in AppConfig differs from the token saved after the last bootstrap.
 * bootstrap asks isUpToDate first. When work is needed, it copies every file under dynapp/data,
 * loads dynapp/signatures.json into SignatureStore, and saves the manifest, or an empty
 * LocalManifest if that asset is absent. It then resets local content and modifications,
 * broadcasts the copied file names and saves the current token. The token lives in the private
 * SharedPreferences file and key both named forcebootstrap, shared by readForceBootstrapToken and
 * storeForceBootstrapToken.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;
import se.lanteno.dynapp.content.local.LocalContentStore;
import se.lanteno.dynapp.content.modifications.ContentModificationStore;
import se.lanteno.dynapp.local.LocalCacheFactory;
import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.sync.GroupChangeRegistry;
import se.lanteno.dynapp.sync.LocalManifest;

public final class AppBootstrap {

    private final static String TAG = AppBootstrap.class.getSimpleName();

    /**
     * SneakyThrows lets the IOException from asset access and the wrapped signature error escape
     * without a throws clause, so a failing bootstrap aborts before the token is saved at the end.
     */
    @SneakyThrows
    public static void bootstrap(Context context) {
        if (isUpToDate(context)) {
            Log.d(TAG, "Assets up to date, bootstrap skipped.");
        } else {
            AssetManager am = context.getAssets();
            String[] filenames = am.list("dynapp/data");

            for (String filename : filenames) {
                Log.d(TAG, "Copy dynapp asset: " + filename);
                InputStream inputStream = am.open("dynapp/data/" + filename);
                LocalCacheFactory.getInstance(context).save(context, filename, inputStream);
            }

            /*
             * Bootstrap trust store.
             */
            InputStream is = null;
            try {
                is = am.open("dynapp/signatures.json");
                // A malformed signatures file becomes an IOException with the JSON error as its
                // cause, so callers see one failure type.
                JSONObject signatures = new JSONObject(IoUtils.readString(is));
                SignatureStore.getInstance(context).updateSignatures(signatures);
                Log.d(TAG, "Updated signature store");
            } catch (JSONException e) {
                IOException ioe = new IOException("Failed to bootstrap signature store.");
                ioe.initCause(e);
                throw ioe;
            } finally {
                IoUtils.closeQuietly(is);
            }

            InputStream manifest = null;

            // A missing manifest asset is not fatal: open throws, and an empty LocalManifest is
            // serialized as UTF-8 and saved under the same .manifest.json name instead.
            try {
                manifest = am.open("dynapp/manifest.json");
                Log.i(TAG, "Manifest in asset is: " + manifest);
                LocalCacheFactory.getInstance(context).save(context, ".manifest.json", manifest);
            } catch (IOException ignore) {
                Log.i(TAG, "No manifest.json in assets, creating empty instead.");
                try {
                    LocalManifest mf = new LocalManifest();
                    manifest = new ByteArrayInputStream(mf.toJson().getBytes("UTF-8"));
                    LocalCacheFactory.getInstance(context).save(context, ".manifest.json", manifest);
                } catch (IOException e) {
                    Log.w(TAG, "Failed to create empty manifest.json.",  e);
                }
            }

            // Finally reset local content store
            LocalContentStore.getInstance(context).reset();
            // Ensure content modification store is properly initialized.
            ContentModificationStore.initialize(context);
            // Reset local modifications.
            ContentModificationStore.getInstance().clear();

            // Passes every copied asset file name, with an empty second array, to
            // GroupChangeRegistry.
            GroupChangeRegistry.broadcastChanges(context, filenames, new String[0]);

            // Saved last, so an earlier failure leaves the old token stored; while that differs
            // from the config token, isForceBootstrap keeps returning true.
            storeForceBootstrapToken(context);
        }
    }

    /**
     * Returns dynapp/data under the app's private files dir, creating it if needed on each call;
     * isUpToDate looks for .manifest.json here.
     */
    public static File getDataDir(final Context context) {
        final File serviceDir = context.getFilesDir();
        final File dynappDir = new File(serviceDir, "dynapp/data/");
        dynappDir.mkdirs();
        return dynappDir;
    }

    /**
     * Up to date means no pending force token and a readable .manifest.json in the data dir. If
     * the config cannot be read, the force check is dropped and only the manifest decides.
     */
    protected static boolean isUpToDate(final Context context) {
        try {
            if (!isForceBootstrap(context)) {
                final File manifest = new File(getDataDir(context), ".manifest.json");
                return manifest.canRead();
            } else {
                Log.d(TAG, "Force bootstrap");
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read app config ignoring force bootstrap", e);
            final File manifest = new File(getDataDir(context), ".manifest.json");
            return manifest.canRead();
        }
    }

    /**
     * Returns true if a new forcebootstrap token is set in the {@link AppConfig},
     * meaning a new version may be available in assets.
     *
     * @return true if local data needs to be overwritten by data in assets.
     */
    public static boolean isForceBootstrap(Context context) throws IOException {
        // Example: config token "b" with stored "a" gives true; after storeForceBootstrapToken
        // saves "b" it gives false. A null config token never forces, and a non-null config token
        // with nothing stored yet always does.
        final String forcebootstrap = AppConfig.getInstance(context).getForceBootstrap();
        if (forcebootstrap != null) {
            final String storedToken = readForceBootstrapToken(context);
            return !forcebootstrap.equals(storedToken);
        }
        return false;
    }

    private static String readForceBootstrapToken(Context context) {
        final SharedPreferences sp =
                context.getSharedPreferences("forcebootstrap", Context.MODE_PRIVATE);
        return sp.getString("forcebootstrap", null);
    }

    @SneakyThrows
    public static void storeForceBootstrapToken(Context context) {
        final AppConfig config = AppConfig.getInstance(context);
        final SharedPreferences preferences = context
                .getSharedPreferences("forcebootstrap", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // Stores whatever getForceBootstrap returns now, the same value isForceBootstrap compares
        // against; apply writes asynchronously.
        editor.putString("forcebootstrap", config.getForceBootstrap());
        editor.apply();
    }

}
