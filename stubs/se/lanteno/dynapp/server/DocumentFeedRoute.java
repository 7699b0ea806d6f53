/*
 * Part of the stand-in for the publisher's content server (see ContentServer).
 */
package se.lanteno.dynapp.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * GET .../stores/&lt;name&gt; answers the delta feed in the folder's stores/&lt;name&gt;.feed, one
 * event a line:
 * <pre>
 * UPDATE &lt;identifier&gt; &lt;document JSON on one line, with doc_type and doc_lastmodified&gt;
 * DELETE &lt;identifier&gt;
 * LAST &lt;event id&gt;
 * </pre>
 * (blank lines and lines starting with # are skipped) as
 * {"deltas":[{"operation":"UPDATE","parameters":{"identifier":..,"object":{..}}},
 * {"operation":"DELETE","parameters":{"identifier":..}},{"operation":"LAST","parameters":{"last":..}}]}.
 * With a Last-Event-ID the feed holds in a LAST line, only the lines after that line are sent.
 */
class DocumentFeedRoute extends Route {
    private static final String TAG = DocumentFeedRoute.class.getSimpleName();
    private static final Logger LOG = Logger.getLogger(TAG);

    private final File storesDir;

    DocumentFeedRoute(File folder) {
        super(".*?/stores/([A-Za-z0-9_-][A-Za-z0-9._-]*)");
        this.storesDir = new File(folder, "stores");
    }

    @Override
    void handle(HttpExchange exchange, ContentServer.Request request, Matcher path) throws IOException {
        if (!"GET".equals(request.method)) {
            sendStatus(exchange, 405);
            return;
        }
        File feed = new File(storesDir, path.group(1) + ".feed");
        if (!feed.isFile()) {
            sendStatus(exchange, 404);
            return;
        }
        List<String> lines = Files.readAllLines(feed.toPath(), StandardCharsets.UTF_8);
        int from = 0;
        String lastEventId = request.getHeader("Last-Event-ID");
        if (lastEventId != null) {
            for (int i = 0; i < lines.size(); i++) {
                String[] event = split(lines.get(i));
                if (event.length == 2 && "LAST".equals(event[0]) && event[1].equals(lastEventId)) {
                    from = i + 1;
                }
            }
        }
        StringBuilder json = new StringBuilder("{\"deltas\":[");
        boolean first = true;
        for (String line : lines.subList(from, lines.size())) {
            String delta = toDelta(split(line));
            if (delta == null) {
                continue;
            }
            if (!first) {
                json.append(',');
            }
            json.append(delta);
            first = false;
        }
        json.append("]}");
        sendBody(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Operation, then identifier or event id, then (UPDATE) the document. */
    private static String[] split(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return new String[0];
        }
        return line.split("\\s+", 3);
    }

    private static String toDelta(String[] event) {
        if (event.length == 0) {
            return null;
        }
        if ("UPDATE".equals(event[0]) && event.length == 3) {
            return "{\"operation\":\"UPDATE\",\"parameters\":{\"identifier\":" + quote(event[1])
                    + ",\"object\":" + event[2] + "}}";
        } else if ("DELETE".equals(event[0]) && event.length == 2) {
            return "{\"operation\":\"DELETE\",\"parameters\":{\"identifier\":" + quote(event[1]) + "}}";
        } else if ("LAST".equals(event[0]) && event.length == 2) {
            return "{\"operation\":\"LAST\",\"parameters\":{\"last\":" + quote(event[1]) + "}}";
        }
        LOG.warning("Skipping feed line: " + event[0]);
        return null;
    }
}
