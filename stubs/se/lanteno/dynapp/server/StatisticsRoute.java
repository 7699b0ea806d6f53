/*
 * Part of the stand-in for the publisher's content server (see ContentServer).
 */
package se.lanteno.dynapp.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Matcher;

/**
 * POST to any path ending in /statistics (the app's statistics URL) is taken with 200; the
 * ContentServer keeps its body (getStatisticsPosts).
 */
class StatisticsRoute extends Route {

    StatisticsRoute() {
        super(".*/statistics/?");
    }

    @Override
    void handle(HttpExchange exchange, ContentServer.Request request, Matcher path) throws IOException {
        sendStatus(exchange, "POST".equals(request.method) ? 200 : 405);
    }
}
