/*
 * HTTP request task that keeps the caching behaviour of CachedRequestTask but always builds a JSON
 * POST from the given body.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;

import org.apache.http.client.methods.HttpRequestBase;

import se.lanteno.dynapp.HttpExecutor;
import se.lanteno.dynapp.view.auth.AuthRequirement;
import se.lanteno.dynapp.view.auth.ResultType;

public class RequestBackend extends CachedRequestTask {

    public RequestBackend(Context context, HttpExecutor httpExecutor, AuthRequirement auth, String baseUrl, String uri, ResultType resultType) {
        super(context, httpExecutor, auth, baseUrl, uri, resultType);
    }

    @Override
    protected HttpRequestBase createRequest(String uri, String postData) {
        return RequestFactory.createPostRequest(uri, postData);
    }
}
