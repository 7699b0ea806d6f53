package se.lanteno.dynapp.backend;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

import se.lanteno.dynapp.HttpExecutor;
import se.lanteno.dynapp.view.auth.AuthRequirement;
import se.lanteno.dynapp.view.auth.ResultType;

/**
 * A BackendService GET; its response is cached by Cache-Control and the request's cache config.
 */
public class GetRequestTask extends CachedRequestTask {

    /**
     * @param cacheConfig {"max-age","stale-if-error","stale-while-revalidate"} in seconds, overriding
     *                    the response's Cache-Control; may be null
     */
    public GetRequestTask(Context context, HttpExecutor httpExecutor, AuthRequirement auth, String path, String tag, ResultType resultType, JSONObject cacheConfig) {
        super(context, httpExecutor, auth, path, tag, resultType, true, cacheConfig);
    }

    @Override
    protected HttpRequestBase createRequest(String uri, String postData) {
        return new HttpGet(uri);
    }
}
