/*
 * Part of the stand-in for the publisher's content server (see ContentServer): the app's own
 * backends (root.json "backends") and its data objects.
 */
package se.lanteno.dynapp.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Backends under /backends/&lt;name&gt;/... and the app's data objects under
 * .../rest/groups/&lt;group&gt;/apps/&lt;app&gt;/dataobjects/... (the backend "dataobjects"), and the
 * app's push registrations under .../push-registrations/&lt;installation id&gt; (the backend
 * "push-registrations"). Each
 * backend keeps JSON documents by path (query left out):
 * <ul>
 * <li>PUT stores the body at the path (201 when new, else 200) and answers it;</li>
 * <li>POST stores the body at the next free path below it, path/1, path/2, ... (201, Location) and answers it;</li>
 * <li>GET answers the document at the path, else {"items":[...]} of the documents directly below it,
 * oldest first, else 404;</li>
 * <li>DELETE removes the document (204, or 404).</li>
 * </ul>
 * 2xx answers to GET carry the backend's Cache-Control when one is set. A backend that requires
 * credentials answers 401 with WWW-Authenticate when its header does not hold them.
 */
public class BackendRoute extends Route {
    private final Map<String, Backend> backends = new HashMap<String, Backend>();

    BackendRoute() {
        super("(?:.*?/rest/groups/[^/]+/apps/[^/]+/(dataobjects|push-registrations)|/backends/([^/]+))(/.*)?");
    }

    /** The backend of that name, made empty on first use. */
    public synchronized Backend backend(String name) {
        Backend backend = backends.get(name);
        if (backend == null) {
            backend = new Backend();
            backends.put(name, backend);
        }
        return backend;
    }

    @Override
    void handle(HttpExchange exchange, ContentServer.Request request, Matcher path) throws IOException {
        String name = path.group(1) != null ? path.group(1) : path.group(2);
        String key = path.group(3) == null ? "" : path.group(3).replaceAll("/+$", "");
        backend(name).handle(exchange, request, key);
    }

    /** One backend: its documents and settings. */
    public static class Backend {
        private static final String JSON = "application/json; charset=utf-8";

        private final Map<String, String> documents = new LinkedHashMap<String, String>();
        private int nextId = 1;
        private String cacheControl;
        private String authHeader;
        private String realm;
        private String credentials;

        /**
         * From now on requests must carry {@code <header>: Basic <base64 of credentials>}, e.g.
         * ("Authorization", "shop", "\\alice:secret") for what AuthActivityHost sends for user alice
         * with no domain.
         */
        public synchronized Backend requireCredentials(String header, String realm, String credentials) {
            this.authHeader = header;
            this.realm = realm;
            this.credentials = credentials;
            return this;
        }

        /** The Cache-Control value of 2xx GET answers, e.g. "max-age=60, stale-if-error=600"; null for none. */
        public synchronized Backend setCacheControl(String value) {
            this.cacheControl = value;
            return this;
        }

        /** Stores a document at a path such as "/rooms", as a PUT does. */
        public synchronized Backend put(String path, String json) {
            documents.put(path.replaceAll("/+$", ""), json);
            return this;
        }

        /** The document stored at a path, or null. */
        public synchronized String get(String path) {
            return documents.get(path.replaceAll("/+$", ""));
        }

        synchronized void handle(HttpExchange exchange, ContentServer.Request request, String key) throws IOException {
            if (credentials != null && !isAuthorized(request)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=" + quote(realm));
                sendStatus(exchange, 401);
                return;
            }
            byte[] body = request.body.getBytes(StandardCharsets.UTF_8);
            if ("GET".equals(request.method)) {
                String answer = find(key);
                if (answer == null) {
                    sendStatus(exchange, 404);
                    return;
                }
                if (cacheControl != null) {
                    exchange.getResponseHeaders().set("Cache-Control", cacheControl);
                }
                sendBody(exchange, 200, JSON, answer.getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(request.method)) {
                while (documents.containsKey(key + "/" + nextId)) {
                    nextId++;
                }
                String id = String.valueOf(nextId++);
                documents.put(key + "/" + id, request.body);
                exchange.getResponseHeaders().set("Location", request.path.replaceAll("/+$", "") + "/" + id);
                sendBody(exchange, 201, JSON, body);
            } else if ("PUT".equals(request.method)) {
                boolean existed = documents.put(key, request.body) != null;
                sendBody(exchange, existed ? 200 : 201, JSON, body);
            } else if ("DELETE".equals(request.method)) {
                sendStatus(exchange, documents.remove(key) != null ? 204 : 404);
            } else {
                sendStatus(exchange, 405);
            }
        }

        private boolean isAuthorized(ContentServer.Request request) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
            List<String> values = request.headers.get(authHeader);
            return values != null && values.contains(expected);
        }

        /** The document at key, else the list of those directly below it, else null. */
        private String find(String key) {
            String document = documents.get(key);
            if (document != null) {
                return document;
            }
            List<String> items = new ArrayList<String>();
            for (Map.Entry<String, String> entry : documents.entrySet()) {
                String path = entry.getKey();
                if (path.startsWith(key + "/") && path.indexOf('/', key.length() + 1) < 0) {
                    items.add(entry.getValue());
                }
            }
            if (items.isEmpty()) {
                return null;
            }
            StringBuilder list = new StringBuilder("{\"items\":[");
            for (int i = 0; i < items.size(); i++) {
                list.append(i > 0 ? "," : "").append(items.get(i));
            }
            return list.append("]}").toString();
        }
    }
}
