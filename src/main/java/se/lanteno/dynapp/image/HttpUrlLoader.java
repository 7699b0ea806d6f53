/*
 * Glide model loader that turns each JsonUrlModel into a new HttpUrlFetcher sharing this loader's
 * context, executor and HttpClient.
 */
package se.lanteno.dynapp.image;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.InputStream;

import org.apache.http.client.HttpClient;

import se.lanteno.dynapp.HttpExecutor;

public class HttpUrlLoader implements ModelLoader<JsonUrlModel, InputStream> {

    /**
     * the open HttpClient
     */
    private HttpClient httpClient;

    private final HttpExecutor appConfig;

    private Context context;

    /**
     * Constructor.
     */
    public HttpUrlLoader(Context context, HttpExecutor appConfig, HttpClient httpClient) {
        this.httpClient = httpClient;
        this.appConfig = appConfig;
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(JsonUrlModel model, int width,
                                           int height) {
        // Width and height are not used; the whole resource is downloaded regardless of the
        // requested size.
        return new HttpUrlFetcher(context, appConfig, httpClient, model);
    }
}
