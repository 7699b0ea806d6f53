/*
 * Checks that the push-to-talk screen, opened by a view-ptt action in the running app, records
 * while its button is held and uploads the recording once it is released. setUp starts a local
 * HTTP server on a free port, points the app's hostname setting at it, grants the microphone
 * permission and then starts the app, so the app talks to this server from its first request. The
 * server's handler adds one line per data objects request to a queue, and the test reads those
 * lines in the order they arrived. tearDown stops the server.
 */
package se.lanteno.dynapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import se.lanteno.dynapp.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import se.lanteno.dynapp.AppResources;
import se.lanteno.dynapp.AppRun;
import se.lanteno.dynapp.DynappActivity;

/** A view-ptt screen opened in the running app records while its button is held and uploads the recording on release. */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkFragmentTest {

    /**
     * Filled on the server's handler thread and drained on the test thread; the blocking queue
     * lets poll wait, with a timeout, for each request in arrival order.
     */
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The data objects backend is on the app's server: the base URL setting points at this one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path goes to this one handler, which always answers 200 with an empty JSON object.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The loop ends when read returns -1 at the end of the stream, so the whole upload
                // is in body before the line is queued.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // Only the data objects requests: the started app may also ask for its content.
                if (exchange.getRequestURI().getPath().contains("/dataobjects/")) {
                    // Each line reads "METHOD /path body", for example "PUT
                    // /…/dataobjects/ptt/…/audio.m4a …"; the test matches on these pieces.
                    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
                }
                byte[] reply = "{}".getBytes("UTF-8");
                // The length given is the exact size of the reply, 2 bytes for "{}".
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        // The app's bundled content (root.json names the backends) is in place before it starts.
        AppRun.bootstrap();
        // Port 0 let the system choose a port, so the URI takes the bound one from
        // server.getAddress().
        AppConfig.configureFromUri(RuntimeEnvironment.getApplication(),
                "event-switch://?hostname=127.0.0.1:" + server.getAddress().getPort());
        // Granted before start, so the screen can record without asking for permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.start(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void releasingTheButtonUploadsTheRecordingWithItsSender() throws Exception {
        // The config is a literal whose value is itself a JSON string, hence the doubled escapes;
        // it names the dataobjects backend, the /ptt/ path and the sender.
        DynappActivity ptt = AppRun.perform("{\"action\":\"view-ptt\",\"config\":{\"type\":\"literal\","
                + "\"value\":\"{\\\"backend\\\":\\\"dataobjects\\\",\\\"path\\\":\\\"/ptt/\\\",\\\"sender\\\":\\\"Anna\\\"}\"}}");

        View button = ptt.findViewById(AppResources.IdRes.record_stop);
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the up event comes 1500 ms later, which makes this
        // a held press rather than a tap.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 0, 0, 0));

        // Waits up to 10 s for the first data objects request, which must be a PUT of audio.m4a
        // under /dataobjects/ptt/.
        String file = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(file);
        assertTrue(file.startsWith("PUT ") && file.contains("/dataobjects/ptt/") && file.contains("/audio.m4a"));
        // The second request is taken off the queue without a check; the third one carries the
        // metadata.
        requests.poll(10, TimeUnit.SECONDS);
        String metadata = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(metadata);
        // The JSON body begins at the first '{', after the method and the path, so parsing starts
        // there.
        JSONObject sent = new JSONObject(metadata.substring(metadata.indexOf('{')));
        assertEquals("Anna", sent.getString("sender"));
    }
}
