/*
 * Background IntentService that, for each intent it handles, loads the store registry and has
 * UpdateDownloader update every configured store. One HTTP client is shared across stores and
 * across intents handled by the same service instance. Stores in LOCALE sync mode are skipped
 * unless the registry matches them to the current locale. An IOException while syncing one store
 * is logged and the loop moves on to the next, while a failure to load the configuration ends the
 * run for that intent.
 */
package se.lanteno.dynapp.store;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DynappDataStore;
import se.lanteno.dynapp.LocalizationManager;

public class DocumentStoreSyncService extends IntentService {

    private static final String TAG = DocumentStoreSyncService.class.getName();

    private final DefaultHttpClient httpClient = new DefaultHttpClient();

    public DocumentStoreSyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Localization is initialized before the registry is loaded and locale matching is
            // checked.
            LocalizationManager.initialize(this);
            StoreRegistry descriptor = StoreRegistry.load(new DynappDataStore(this));
            AppConfig appConfig = AppConfig.getInstance(this);

            for (StoreConfig storeConfig : descriptor.getStores()) {
                try {
                    if (storeConfig.getSyncMode() == SyncMode.LOCALE && !descriptor.matchesLocale(storeConfig)) {
                        Log.d(TAG, "Skipping " + storeConfig + " as it is not the current locale");
                        continue;
                    }
                    Log.d(TAG, "Syncing store: " + storeConfig);

                    UpdateDownloader.update(this, appConfig, httpClient, storeConfig);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to sync store: " + storeConfig, e);
                }
            }
        } catch (StoreConfigException e) {
            Log.e(TAG, "Failed to load store configuration", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse configuration", e);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid configuration", e);
        }

    }

}
