/*
 * Loads one configuration string from DynappDataStore on a background thread, parses it as JSON
 * and publishes it through LiveData. Each instance registers itself with a random token and its
 * key for sync notifications, and it reloads when onThemeUpdated receives that token; release
 * passes the token back to DynappDataStore.
 */
package se.lanteno.dynapp;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Loads and parses a parameterized {@link JSONObject} configuration and exposes as
 * {@link LiveData} configuration.
 */
public class ConfigLoader implements ThemeUpdateListener {

    /**
     * One static single-thread executor serves all instances, so loads run one at a time in
     * submission order.
     */
    private static Executor BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context appContext;
    private final String configKey;

    private final String token = UUID.randomUUID().toString();

    private final MutableLiveData<JSONObject> liveConfig = new MutableLiveData<>();

    public ConfigLoader(Context context, String key) {
        this.appContext = context.getApplicationContext();
        this.configKey = key;
        DynappDataStore.syncItem(context, this, token);
        DynappDataStore.syncKeyValue(context, token, key);

        loadConfigAsync();
    }

    private void loadConfigAsync() {
        BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String configStr =
                        new DynappDataStore(appContext).readVerifiedString(configKey);
                    // postValue is used because this runs off the main thread; on a read or JSON
                    // failure nothing is posted, so observers keep the previous configuration.
                    liveConfig.postValue(new JSONObject(configStr));
                } catch (IOException e) {
                    Timber.e(e, "Could not get hold of resource");
                } catch (JSONException e) {
                    Timber.e(e, "Could not get valid JSON configuration");
                }
            }
        });

    }

    @Override public void onThemeUpdated(String intentKey) {
        // Notifications for other loaders carry other tokens and are ignored.
        if (token.equals(intentKey)) {
            loadConfigAsync();
        }
    }

    /**
     * Unregister sync listeners.
     */
    public void release() {
        DynappDataStore.syncKey(appContext, token);
    }

    public LiveData<JSONObject> getConfiguration() {
        return liveConfig;
    }
}
