/*
 * Builds a GET request for a single path through an AuthRequirement, which turns the path into a
 * full URL and adds its headers using the stored Context. It also reports the fixed cache path
 * that the downloaded body is written to.
 */
package se.lanteno.dynapp.mediaplayer;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

import se.lanteno.dynapp.view.auth.AuthRequirement;

public class HttpRequestSource implements RequestSource  {

    private final String cachePath;
    private final AuthRequirement linkResolver;
    private final String path;

    private final Context context;

    public HttpRequestSource(String cachePath, AuthRequirement linkResolver, String path,
            Context context) {
        this.cachePath = cachePath;
        this.linkResolver = linkResolver;
        this.path = path;

        this.context = context;
    }

    @Override
    public HttpRequestBase buildRequest() {
        // The URL is built first because the headers are applied to the finished request object.
        HttpGet get = new HttpGet(linkResolver.buildUrl(path));
        linkResolver.applyHeaders(context, get);
        return get;
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

}
