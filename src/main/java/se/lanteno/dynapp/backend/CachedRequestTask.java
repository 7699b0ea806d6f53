/*
 * Routes one request through cache or network in doInBackground, with createRequest from the
 * subclass building the HTTP method. Every answer ends in send: the result returned to
 * onPostExecute, a stale copy sent early from the background thread, or the one onTimeout makes on
 * the main thread. Whichever reaches send first is the only one broadcast. The replied flag and
 * cacheFileName are shared across these threads. One task runs one request, because the HTTP
 * client is shut down when doInBackground ends.
 */
package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import se.lanteno.dynapp.HttpExecutor;
import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.sync.SyncService;
import se.lanteno.dynapp.view.auth.AuthRequirement;
import se.lanteno.dynapp.view.auth.ResultType;

/**
 * Runs one BackendService request (the body is the execute parameter) against a backend and
 * broadcasts the reply to the tag action: "se.lanteno.dynapp-status_code" with
 * "se.lanteno.dynapp-result" (the body as a String for STRING, the status line, headers and body
 * as bytes for RAW), or "se.lanteno.dynapp-error". Requests built with a cache config (GET) keep
 * 2xx STRING bodies by Cache-Control and the config, and answer from them the way
 * BackendRequestTask does: within max-age without asking, within stale-while-revalidate at once
 * while fetching anew, within stale-if-error when the backend fails.
 */
public abstract class CachedRequestTask extends AsyncTask<String, Void, Intent> {

    private static final String TAG = CachedRequestTask.class.getSimpleName();

    protected final Context context;
    private final HttpExecutor httpExecutor;
    private final AuthRequirement auth;
    private final String path;
    private final String tag;
    private final ResultType resultType;
    private final boolean cacheable;
    private final JSONObject cacheConfig;
    /**
     * One client per task; its connection manager is shut down in the finally of doInBackground,
     * so the task cannot make a second request.
     */
    private final DefaultHttpClient httpClient = new DefaultHttpClient();
    /**
     * Set by the first send, whether it runs on the background thread (stale answer) or the main
     * thread (result or timeout).
     */
    private final AtomicBoolean replied = new AtomicBoolean(false);
    /**
     * Written on the background thread and read by onTimeout on the main thread; it stays null
     * until doInBackground has computed the key.
     */
    private volatile String cacheFileName;

    public CachedRequestTask(Context context, HttpExecutor httpExecutor, AuthRequirement auth, String path, String tag, ResultType resultType) {
        this(context, httpExecutor, auth, path, tag, resultType, false, null);
    }

    protected CachedRequestTask(Context context, HttpExecutor httpExecutor, AuthRequirement auth, String path, String tag, ResultType resultType, boolean cacheable, JSONObject cacheConfig) {
        this.context = context.getApplicationContext();
        this.httpExecutor = httpExecutor;
        this.auth = auth;
        // A null path becomes "" so the cache key and buildUrl always get a string.
        this.path = path != null ? path : "";
        this.tag = tag;
        this.resultType = resultType;
        // Only STRING replies take part in caching, because cachedReply puts the body as a String
        // extra; a RAW request never reads or writes the cache.
        this.cacheable = cacheable && resultType == ResultType.STRING;
        this.cacheConfig = cacheConfig;
    }

    protected abstract HttpRequestBase createRequest(String uri, String postData);

    @Override
    protected Intent doInBackground(String... params) {
        // No execute parameter means a request without a body, keyed by the path alone.
        String body = params != null && params.length > 0 ? params[0] : null;
        if (auth == null) {
            return errorReply("No backend configuration for this request");
        }
        // The same key BackendRequestTask and remove-backend-cache use for this path and body.
        cacheFileName = String.valueOf((body != null ? path + body : path).hashCode()) + ".cachefile";
        // Within max-age the stored body answers with no request at all; if reading it fails,
        // cachedReply gives null and the request goes ahead.
        if (cacheable && CacheStoreProvider.get(context).isCached(context, cacheFileName)) {
            Intent cached = cachedReply();
            if (cached != null) {
                return cached;
            }
        }
        // Checked only after the max-age case. Within stale-while-revalidate the stale body is
        // sent at once, and the request still runs so the cache is rewritten; the later reply is
        // then dropped by send.
        if (cacheable && CacheStoreProvider.get(context).needsRefresh(context, cacheFileName)) {
            Intent stale = cachedReply();
            if (stale != null) {
                send(stale);
            }
        }

        HttpRequestBase request = createRequest(auth.buildUrl(path), body);
        // The app's own headers are added first, then the backend's auth headers.
        SyncService.addDynappHeaders(request);
        auth.applyHeaders(context, request);
        try {
            HttpResponse response = httpExecutor.execute(httpClient, request);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The entity is read fully here; no entity gives an empty body.
            byte[] data = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
            // A non-2xx status is replaced by a stale-if-error copy when there is one; otherwise
            // it is passed on with its status and body.
            if (statusCode < 200 || statusCode >= 300) {
                Intent cached = staleIfError();
                if (cached != null) {
                    return cached;
                }
            }
            Intent reply = reply(statusCode);
            if (resultType == ResultType.RAW) {
                reply.putExtra("se.lanteno.dynapp-result", rawResponse(response, data));
            } else {
                // Decoded with the response's declared charset, UTF-8 when none is declared.
                String text = new String(data, charsetOf(entity));
                // Only 2xx bodies are stored, so an error page never replaces a good copy.
                if (cacheable && statusCode >= 200 && statusCode < 300) {
                    cacheResponse(response.getAllHeaders(), text);
                }
                reply.putExtra("se.lanteno.dynapp-result", text);
            }
            return reply;
        } catch (IOException e) {
            Log.e(TAG, "Could not complete request", e);
            // A network failure also falls back to stale-if-error; with no copy, the exception
            // text goes in the error extra.
            Intent cached = staleIfError();
            return cached != null ? cached : errorReply(e.toString());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Intent reply) {
        // AsyncTask skips this when the task was cancelled, so after a timeout only onTimeout's
        // reply is sent.
        send(reply);
    }

    /**
     * Called on the main thread when the backend's timeout passed first: answers from the cache
     * within stale-if-error, else with status 408.
     */
    public void onTimeout() {
        // A timeout before the cache key exists skips the cache and answers 408.
        Intent cached = cacheFileName != null ? staleIfError() : null;
        send(cached != null ? cached : reply(408));
    }

    private void cacheResponse(Header[] headers, String body) {
        CacheControlParser.CacheControl cacheControl = CacheControlParser.parseCacheControl(headers, cacheConfig);
        // Without any directive from the headers or the config, nothing is written.
        if (cacheControl.hasDirectives()) {
            try {
                // Stored as UTF-8, the charset cachedReply decodes with.
                CacheStoreProvider.get(context).write(context, cacheFileName, new ByteArrayInputStream(body.getBytes("UTF-8")),
                        cacheControl.getMaxAge(), cacheControl.getStaleIfError(), cacheControl.getStaleWhileRevalidate());
            } catch (IOException e) {
                Log.e(TAG, "Could not cache response", e);
            }
        }
    }

    private Intent staleIfError() {
        // isFresh covers max-age plus stale-if-error, a longer window than isCached.
        if (cacheable && CacheStoreProvider.get(context).isFresh(context, cacheFileName)) {
            return cachedReply();
        }
        return null;
    }

    /**
     * A cached answer always carries status 200, whatever status the response first had. Null
     * means nothing is stored or the read failed; the stream is closed either way.
     */
    private Intent cachedReply() {
        InputStream in = CacheStoreProvider.get(context).read(context, cacheFileName);
        if (in == null) {
            return null;
        }
        try {
            return reply(200).putExtra("se.lanteno.dynapp-result", new String(IoUtils.readBytes(in), "UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "Could not read cached response", e);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private static String charsetOf(HttpEntity entity) {
        String charset = null;
        try {
            charset = entity != null ? EntityUtils.getContentCharSet(entity) : null;
        } catch (ParseException e) {
            // an unreadable content type is read as UTF-8
        }
        return charset != null ? charset : "UTF-8";
    }

    private static byte[] rawResponse(HttpResponse response, byte[] body) throws IOException {
        // For example "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n" followed by the body
        // bytes; the head is encoded in ISO-8859-1, one byte per char.
        StringBuilder head = new StringBuilder(response.getStatusLine().toString()).append("\r\n");
        for (Header header : response.getAllHeaders()) {
            head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.write(body);
        return out.toByteArray();
    }

    private Intent reply(int statusCode) {
        return new Intent(tag).putExtra("se.lanteno.dynapp-status_code", statusCode);
    }

    private Intent errorReply(String message) {
        return new Intent(tag).putExtra("se.lanteno.dynapp-error", message);
    }

    /** Sends the first reply only: a timeout or stale answer is not followed by another. */
    private void send(Intent reply) {
        // With a null tag nothing is ever broadcast.
        if (tag != null && replied.compareAndSet(false, true)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
        }
    }
}
