package se.lanteno.dynapp.backend;

import android.content.Context;

import org.json.JSONObject;

import se.lanteno.dynapp.ScreenType;
import se.lanteno.dynapp.view.auth.AuthRequirement;

/**
 * A backend request made ahead of time for CachePreloader: it only fetches and caches the
 * response (no wait dialog, events or response actions), then preloads the requests its items
 * lead to, level by level.
 */
public class CacheSavingTask extends BackendRequestTask {

    private final int level;

    public CacheSavingTask(int level, Context context, AuthRequirement backend, JSONObject config, String body, ScreenType screenType) {
        super(context, backend, config, body, screenType);
        this.level = level;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String body) {
        if (getStatusCode() >= 200 && getStatusCode() < 300) {
            CachePreloader.getInstance(context).preloadItems(body, level, getRequestConfig());
        }
    }
}
