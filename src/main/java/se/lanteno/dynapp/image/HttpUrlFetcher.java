/*
 * Downloads one image for Glide over Apache HttpClient. loadData hands off to fetch, which builds
 * a GET from the JsonUrlModel's URL and headers and sends it through the HttpExecutor, or through
 * ExtendedRequestProcessor.processRequest when the model carries extras. A 200 response returns
 * its body stream, and any other outcome becomes an IOException. The stream is kept in a field so
 * cleanup can close it, and cancel only sets a flag that fetch checks before building and before
 * sending the request.
 */
package se.lanteno.dynapp.image;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

import se.lanteno.dynapp.ExtendedRequestProcessor;
import se.lanteno.dynapp.HttpExecutor;
import se.lanteno.dynapp.IoUtils;

public class HttpUrlFetcher implements DataFetcher {

    private static final String TAG = HttpUrlFetcher.class.getSimpleName();
    /**
     * Null until a fetch succeeds; cleanup closes whatever is held here.
     */
    private InputStream stream;

    /**
     * the open HttpClient
     */
    private HttpClient httpClient;

    /**
     * the model that includes url and headers.
     */
    private JsonUrlModel model;

    /**
     * the url that was loaded.
     */
    private String url;

    /**
     * Indicator if the request was cancelled
     */
    private boolean cancelled;

    private HttpExecutor appConfig;
    private final Context context;

    @Override
    public Object loadData(Priority g) throws IOException {
        return fetch(g);
    }

    /**
     * Constructor.
     */
    public HttpUrlFetcher(Context context, HttpExecutor appConfig, HttpClient httpClient, JsonUrlModel model) {
        this.httpClient = httpClient;
        this.model = model;
        this.appConfig = appConfig;
        this.context = context;

        // Cached so that getId() can return the URL without going back to the model.
        url = model.toStringUrl();
    }


    public InputStream fetch(Priority g) throws IOException {
        // A fetcher cancelled before it starts returns null and makes no request.
        if (cancelled) {
            return null;
        }
        final HttpGet get = new HttpGet(model.toStringUrl());
        for (Map.Entry<String, String> e : model.getHeaders().entrySet()) {
            get.setHeader(new BasicHeader(e.getKey(), e.getValue()));
        }
        // Checked again so a cancel that arrives while headers are copied still skips the network
        // call; once the request is sent, cancel has no effect.
        if (cancelled) {
            return null;
        }
        final HttpResponse response;
        try {
            // The extended path needs both an ExtendedRequestProcessor executor and non-null
            // extras; otherwise the plain execute call is used.
            if (appConfig instanceof ExtendedRequestProcessor && model.getExtras() != null){
                response = ((ExtendedRequestProcessor) appConfig).
                        processRequest(httpClient, get, context, model.getExtras());
            } else {
                response = appConfig.execute(httpClient, get);
            }
        } catch (Exception e) {
                Log.e(TAG, "Could not fetch image", e);
                // Every exception from either path, runtime ones included, is logged and rethrown
                // as one IOException with the original as its cause.
                IOException ex = new IOException("Could not fetch image");
                ex.initCause(e);
                throw(ex);
        }
        // Only status 200 counts as success; a 404, a 304 or a null response all throw.
        if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            //clean up on error
            if (response != null) {
                // Draining the body on failure lets the connection go back to the shared pool.
                response.getEntity().consumeContent();
            }
            // Example: a response with reason phrase Not Found gives "Could not load: <url> (Not
            // Found)".
            throw new IOException("Could not load: " + model.toStringUrl()+" ("
                    + (response != null  ? response.getStatusLine().getReasonPhrase() : "no response") + ")");
        } else {
            // Kept so that cleanup() can close it; the caller reads directly from the open connection.
            stream = response.getEntity().getContent();
            return stream;
        }
    }

    @Override
    public void cleanup() {
        IoUtils.closeQuietly(stream);
    }


    @Override
    public String getId() {
        // Glide uses this as the cache key, so two models with the same URL but different headers
        // share cached images.
        return url;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
