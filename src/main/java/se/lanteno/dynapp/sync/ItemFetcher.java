/*
 * Downloads one sync item's data over HTTP on whichever thread runs it, stages the body in a
 * download transaction and records its content signature. run() URL-encodes the item name into the
 * data URL, adds the shared dynapp headers plus the auth and installation headers, and executes
 * the request through the config's request processor. The signature is stored and the callback
 * fires only for a 200 response whose body was staged without error. Every other outcome is only
 * logged. The HTTP client belongs to this fetcher, and its connection manager is shut down when
 * run() returns, so each instance serves a single run.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.local.DownloadTransaction;
import se.lanteno.dynapp.signature.SignatureStore;

public class ItemFetcher implements Runnable {
    private static final String TAG = ItemFetcher.class.getSimpleName();

    private final DefaultHttpClient httpClient = new DefaultHttpClient();
    private final AppConfig api;

    private Context context;
    private ItemCallback callback;

    private SyncItem item;
    private DownloadTransaction cache;

    public ItemFetcher(Context context, ItemCallback callback, SyncItem item, DownloadTransaction cache, AppConfig api) {
        this.context = context;
        this.callback = callback;
        this.item = item;
        this.cache = cache;
        this.api = api;
    }

    @Override
    public void run() {
        try {
            // URL-encoding keeps a name with spaces or slashes as one path element; for example,
            // "a b" becomes "a+b".
            String urlStr = api.getDataUrl(URLEncoder.encode(item.getName(), "UTF-8"));
            HttpGet get = new HttpGet(urlStr);
            SyncService.addDynappHeaders(get);
            get.addHeader(api.getAuthHeaderNonPreemptive());
            get.addHeader(api.getInstallationHeader());

            HttpResponse response = api.createRequestProcessor().execute(httpClient, get);

            int status = response.getStatusLine().getStatusCode();
            if (status == 200) {
                Header etagHeader = response.getFirstHeader("Etag");
                if (etagHeader != null && !TextUtils.isEmpty(etagHeader.getValue())) {
                    // All quotes are stripped, so a header value of "abc" in quotes is stored as
                    // abc; an absent or empty header leaves the item's earlier etag in place.
                    String etag = etagHeader.getValue().replace("\"", "");
                    item.setEtag(etag);
                }

                InputStream content = null;
                try {
                    content = response.getEntity().getContent();
                    cache.stage(item.getName(), content);
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to put item " + item.getName() + " to transaction cache.", ex);
                    return;  // Skip storing the signature when the write failed
                } finally {
                    IoUtils.closeQuietly((Closeable) content);
                }

                String contentSignature = SyncService.getContentSignature(response);
                SignatureStore.getInstance(context).storeSignature(item.getName(), contentSignature);
                callback.onItem(item);
            } else {
                // Any other status, including 304, is only logged, and the callback is not called.
                Log.e(TAG, "Failed to fetch data " + item + ", got response code " + status);
            }
        } catch (IOException ex) {
            Log.e(TAG, "Failed fetch data item: " + item.getName());
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Failed to fetch data item (IllegalArgument): " + item.getName());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
