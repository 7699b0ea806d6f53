/*
 * Service that turns incoming intents into backend HTTP tasks. The intent action selects a GET
 * task that may use cache settings, a POST task, or a configuration reload. Body, tag, result type
 * and cache settings come from intent extras. Each task gets a timeout from its backend and runs
 * on AsyncTask's shared thread pool, so several requests can run at once.
 */
package se.lanteno.dynapp.backend;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DefaultRequestProcessor;
import se.lanteno.dynapp.HttpExecutor;
import se.lanteno.dynapp.view.auth.AuthRequirement;
import se.lanteno.dynapp.view.auth.ResultType;

public class BackendService extends AbstractBackendService {

    private static final String TAG = BackendService.class.getSimpleName();

    @Override
    protected String getConfigName() {
        return TAG;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        String bodyString = intent.getStringExtra("se.lanteno.dynapp-body");
        String tag = intent.getStringExtra("se.lanteno.dynapp-tag");
        ResultType returnType = (ResultType) intent.getSerializableExtra("returnType");
        String cacheConfigString = intent.getStringExtra("se.lanteno.dynapp-cacheConfig");

        // Corrupt cache settings are logged and treated as absent, so the GET runs without cache
        // overrides.
        JSONObject cacheConfig = null;
        if (cacheConfigString != null) {
            try {
                cacheConfig = new JSONObject(cacheConfigString);
            } catch (JSONException e) {
                Log.e(TAG, "Cache config got corrupted", e);
            }
        }

        // The result type defaults to STRING when the extra is missing.
        if (returnType == null) {
            returnType = ResultType.STRING;
        }

        CachedRequestTask task = null;
        HttpExecutor executor;
        AppConfig config;
        try {
            config = AppConfig.getInstance(this);
            executor = config.createRequestProcessor();
        } catch (IOException e) {
            // A config read failure falls back to the default request processor, so the request
            // still runs.
            Log.e(TAG, "Could not read config, using default request processor", e);
            executor = new DefaultRequestProcessor();
        }

        if ("se.lanteno.dynapp-get".equals(action)) {
            task = new GetRequestTask(this, executor, backendFor(intent), pathFrom(intent), tag, returnType, cacheConfig);
        } else if ("se.lanteno.dynapp-post".equals(action)) {
            task = new RequestBackend(this, executor, backendFor(intent), pathFrom(intent), tag, returnType);
        } else if ("se.lanteno.dynapp-reload-configuration".equals(action)) {
            // A reload creates no task, so nothing is scheduled or executed afterwards.
            loadConfig();
        }

        if (task != null) {
            AuthRequirement backend = backendFor(intent);
            TimeoutScheduler timeoutScheduler = new TimeoutScheduler(task);
            // A timeout of 0 is passed when the intent names no backend.
            timeoutScheduler.scheduleTimeout(backend != null ? backend.getTimeout() : 0);

            // Execute in parallel pool
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bodyString);
        }

        // The system does not recreate the service after killing it unless new start requests
        // arrive.
        return START_NOT_STICKY;
    }

}
