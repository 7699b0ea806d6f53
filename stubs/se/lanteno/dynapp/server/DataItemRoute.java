/*
 * Part of the stand-in for the publisher's content server (see ContentServer).
 */
package se.lanteno.dynapp.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * GET &lt;base&gt;/rest/groups/&lt;group&gt;/apps/&lt;app&gt;/data[/] answers the manifest of the
 * folder's data/ files, {"&lt;name&gt;":{"etag","cat","size"}}, with its own ETag, or 304 when
 * If-None-Match holds that ETag. GET .../data/&lt;form-encoded name&gt; answers the item's bytes
 * with its ETag and X-Content-Signature (base64 SHA1withRSA of the bytes). An etag is the hex
 * SHA-1 of the bytes; the category comes from categories.properties (default 2, transaction).
 * Every group and app name serves the folder's data/, except an app that has its own
 * apps/&lt;app&gt;/data/ (a second app of the group).
 */
class DataItemRoute extends Route {
    private final File folder;
    private final File dataDir;
    private final File categoriesFile;
    private final PrivateKey signingKey;

    DataItemRoute(File folder, PrivateKey signingKey) {
        super(".*?/rest/groups/([^/]+)/apps/([^/]+)/data(?:/(.*))?");
        this.folder = folder;
        this.dataDir = new File(folder, "data");
        this.categoriesFile = new File(folder, "categories.properties");
        this.signingKey = signingKey;
    }

    @Override
    void handle(HttpExchange exchange, ContentServer.Request request, Matcher path) throws IOException {
        if (!"GET".equals(request.method)) {
            sendStatus(exchange, 405);
            return;
        }
        String name = path.group(3) == null ? "" : URLDecoder.decode(path.group(3), "UTF-8");
        File appDir = new File(folder, "apps/" + URLDecoder.decode(path.group(2), "UTF-8") + "/data");
        File dir = appDir.isDirectory() ? appDir : dataDir;
        if (name.isEmpty()) {
            sendManifest(exchange, request, dir);
        } else {
            sendItem(exchange, name, dir);
        }
    }

    private void sendManifest(HttpExchange exchange, ContentServer.Request request, File dataDir) throws IOException {
        Properties categories = new Properties();
        if (categoriesFile.isFile()) {
            InputStream in = new FileInputStream(categoriesFile);
            try {
                categories.load(in);
            } finally {
                in.close();
            }
        }
        File[] files = dataDir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("{");
        for (File file : files) {
            if (!isItem(file)) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            String name = file.getName();
            json.append(quote(name)).append(":{\"etag\":").append(quote(etag(Files.readAllBytes(file.toPath()))))
                    .append(",\"cat\":").append(quote(categories.getProperty(name, "2")))
                    .append(",\"size\":").append(file.length()).append('}');
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        String etag = etag(body);
        exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        if (matches(request.getHeader("If-None-Match"), etag)) {
            sendStatus(exchange, 304);
        } else {
            sendBody(exchange, 200, "application/json; charset=utf-8", body);
        }
    }

    private void sendItem(HttpExchange exchange, String name, File dataDir) throws IOException {
        File file = new File(dataDir, name);
        // Only plain files directly in data/ are items.
        if (!dataDir.equals(file.getParentFile()) || !isItem(file)) {
            sendStatus(exchange, 404);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("ETag", "\"" + etag(body) + "\"");
        exchange.getResponseHeaders().set("X-Content-Signature", sign(body));
        sendBody(exchange, 200, contentType(name), body);
    }

    private static boolean isItem(File file) {
        return file.isFile() && !file.getName().startsWith(".");
    }

    /** True when the If-None-Match list holds the etag (or is "*"). */
    private static boolean matches(String ifNoneMatch, String etag) {
        if (ifNoneMatch == null) {
            return false;
        }
        for (String tag : ifNoneMatch.split(",")) {
            tag = tag.trim();
            if (tag.startsWith("W/")) {
                tag = tag.substring(2);
            }
            tag = tag.replace("\"", "");
            if (tag.equals("*") || tag.equals(etag)) {
                return true;
            }
        }
        return false;
    }

    static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(data);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }
}
