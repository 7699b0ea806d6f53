/*
 * Stand-in for the publisher's content server, which can't be had. Plain Java (JDK HTTP server
 * only, no Android classes), so it runs beside the app on this machine and inside tests:
 *
 *   java -cp target/classes se.lanteno.dynapp.server.ContentServer <content folder> <port> [key.pem]
 *
 * It serves the content folder the way sync/SyncService, sync/ItemFetcher and
 * store/DocumentStoreSyncService ask for it (see DataItemRoute, DocumentFeedRoute,
 * StatisticsRoute), keeps the documents the app's backends and data objects get (BackendRoute)
 * and records every request, so a test can read what the app sent.
 */
package se.lanteno.dynapp.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Serves a content folder over HTTP on the loopback address: data items with their manifest and
 * signatures, document-store delta feeds, and a statistics sink. One {@link Route} per URL shape;
 * a new backend route is one more entry in {@link #routes}.
 */
public class ContentServer {
    private static final String TAG = ContentServer.class.getSimpleName();
    private static final Logger LOG = Logger.getLogger(TAG);

    private final File folder;
    private final List<Route> routes = new ArrayList<Route>();
    private final BackendRoute backends = new BackendRoute();
    private final List<Request> requests = new ArrayList<Request>();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param folder     the content folder: data/ (items), stores/ (delta feeds), optional
     *                   categories.properties (item name = 1|2|3)
     * @param signingKey the key whose signature goes into X-Content-Signature
     */
    public ContentServer(File folder, PrivateKey signingKey) {
        this.folder = folder;
        routes.add(backends);
        routes.add(new DataItemRoute(folder, signingKey));
        routes.add(new DocumentFeedRoute(folder));
        routes.add(new StatisticsRoute());
    }

    /** Reads an unencrypted PKCS#8 PEM key ("BEGIN PRIVATE KEY"), e.g. tools/sample-signing-key.pem. */
    public static PrivateKey readKey(File pem) throws IOException, GeneralSecurityException {
        String text = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /**
     * Binds to the loopback address and starts serving.
     *
     * @param port the port, 0 for any free one
     * @return the bound port
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
        LOG.info("Serving " + folder + " at " + getBaseUrl());
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL the app's base URL setting points at, e.g. http://127.0.0.1:41234 */
    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort();
    }

    /**
     * The URL to give a backend in the app's "backends" configuration, e.g.
     * http://127.0.0.1:41234/backends/shop
     */
    public String getBackendUrl(String name) {
        return getBaseUrl() + "/backends/" + name;
    }

    /**
     * A backend's documents and settings (credentials, Cache-Control); "dataobjects" is the app's
     * data objects under its app URL.
     */
    public BackendRoute.Backend getBackend(String name) {
        return backends.backend(name);
    }

    /** Every request served so far, oldest first. */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /** The bodies of the statistics posts received so far, oldest first. */
    public List<String> getStatisticsPosts() {
        List<String> posts = new ArrayList<String>();
        for (Request request : getRequests()) {
            if (request.route instanceof StatisticsRoute && "POST".equals(request.method)) {
                posts.add(request.body);
            }
        }
        return posts;
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(request.path);
                if (matcher.matches()) {
                    request.route = route;
                    record(request);
                    route.handle(exchange, request, matcher);
                    return;
                }
            }
            record(request);
            Route.sendStatus(exchange, 404);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Failed to serve " + exchange.getRequestURI(), e);
            throw e;
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Failed to serve " + exchange.getRequestURI(), e);
            Route.sendStatus(exchange, 500);
        } finally {
            exchange.close();
        }
    }

    private void record(Request request) {
        LOG.fine(request.method + " " + request.path + " -> " + request.route);
        synchronized (requests) {
            requests.add(request);
        }
    }

    /** One request as the server got it: method, raw path, query, headers and body. */
    public static class Request {
        public final String method;
        /** The raw (still percent-encoded) path. */
        public final String path;
        public final String query;
        /** Header names are case-insensitive. */
        public final Map<String, List<String>> headers;
        public final String body;
        Route route;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            query = exchange.getRequestURI().getRawQuery();
            Map<String, List<String>> copy = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            copy.putAll(exchange.getRequestHeaders());
            headers = Collections.unmodifiableMap(copy);
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }

        /** The first value of a header, or null. */
        public String getHeader(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Usage: ContentServer &lt;content folder&gt; &lt;port&gt; [signing key pem, default tools/sample-signing-key.pem] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ContentServer <content folder> <port> [signing key pem]");
            System.exit(2);
        }
        File key = new File(args.length > 2 ? args[2] : "tools/sample-signing-key.pem");
        ContentServer contentServer = new ContentServer(new File(args[0]), readKey(key));
        contentServer.start(Integer.parseInt(args[1]));
    }
}
