/*
 * Glide factory for HttpUrlLoader. The constructor builds one thread-safe connection manager for
 * http on port 80 and https on port 443, and each build call wraps that manager in a new
 * DefaultHttpClient, so every loader shares a single connection pool. teardown shuts the pool
 * down, after which clients built from it cannot open connections.
 */
package se.lanteno.dynapp.image;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

import se.lanteno.dynapp.HttpExecutor;

public class HttpUrlLoaderFactory implements ModelLoaderFactory<JsonUrlModel, InputStream> {
    /**
     * Owned by this factory; it lives from construction until teardown.
     */
    private final ClientConnectionManager connectionManager;
    private HttpExecutor appConfig;

    public HttpUrlLoaderFactory(HttpExecutor appConfig) {
        // create a scheme registry
        SchemeRegistry schemeReg = new SchemeRegistry();
        schemeReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        schemeReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // create the Client Connection Manager
        connectionManager = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeReg);
        this.appConfig = appConfig;
    }

    @Override
    public ModelLoader<JsonUrlModel, InputStream> build(Context context, GenericLoaderFactory factories) {
        // initialized client with already created connection manager
        DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, new BasicHttpParams());
        return new HttpUrlLoader(context, appConfig, httpClient);
    }

    @Override
    public void teardown() {
        // Called by Glide when this factory is replaced or removed; closes all pooled connections.
        connectionManager.shutdown();
    }

}
